/*
 * Fetches config_mobile.json, downloads the APK of each google_apps entry whose package is not
 * installed into the cache directory as the package name plus .apk, then walks the user through
 * the system installer one package at a time. Downloads run in sequence on a single background
 * thread while a progress dialog shows, and the list of downloaded packages is handed to the main
 * thread as pendingPackages. installCurrentApp opens the installer for the package at
 * currentInstallIndex; the host must call continueInstallation when the user returns, which counts
 * that package, advances the index and either opens the next installer or shows a summary.
 * installIntent and downloadFile are static helpers that AppUpdateChecker also calls.
 */
package com.lanrivik.myapplication1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google 서비스 다운로드 및 설치 기능 클래스
 */
public class GoogleServicesInstaller {
    private static final String TAG = "GoogleServicesInstaller";
    private static final String CONFIG_URL = "https://program-storage.example/tablet/config_mobile.json";

    private final Context context;
    private final Handler mainHandler;
    private final ExecutorService executor;
    private ProgressDialog progressDialog;
    /**
     * Assigned only on the main thread; null until a run has downloaded at least one package.
     */
    private List<String> pendingPackages;
    /**
     * Index into pendingPackages of the package whose installer was last started; it equals the
     * list size once the run is over.
     */
    private int currentInstallIndex;
    /**
     * Number of packages found installed after their installer screen; reset at the start of each
     * run.
     */
    private int installSuccessCount;

    public GoogleServicesInstaller(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 설치 프로세스 시작
     */
    public void startInstallation() {
        progressDialog = ProgressDialog.show(context, "준비 중...", "Google 서비스 다운로드 중...");

        executor.execute(() -> {
            try {
                // 1. config_mobile.json 다운로드
                JSONObject config = new JSONObject(PaymentConfig.downloadString(CONFIG_URL));
                // optJSONArray gives null when the key is missing or not an array, and the loop
                // condition below then treats it as an empty list, ending in the
                // nothing-to-install toast.
                JSONArray apps = config.optJSONArray("google_apps");

                // 2. 설치되지 않은 앱의 APK 다운로드
                List<String> packages = new ArrayList<>();
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    String packageName = app.getString("package");
                    // Packages already on the device are neither downloaded nor offered to the
                    // installer.
                    if (isAppInstalled(packageName)) continue;
                    // A package joins the list only after its download succeeds; any failure jumps
                    // to the catch, so no installer opens even for files downloaded earlier in the
                    // same run.
                    downloadFile(app.getString("url"), apkFile(packageName));
                    packages.add(packageName);
                }

                mainHandler.post(() -> {
                    dismissProgressDialog();
                    if (packages.isEmpty()) {
                        Toast.makeText(context, "설치할 Google 서비스가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The counters are reset here, on the main thread, so a new run starts from
                    // the first package with no successes.
                    pendingPackages = packages;
                    currentInstallIndex = 0;
                    installSuccessCount = 0;
                    installCurrentApp();
                });
            } catch (Exception e) {
                Log.e(TAG, "Google 서비스 다운로드 실패", e);
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    Toast.makeText(context, "Google 서비스 다운로드 실패: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * 설치 진행 중인지 여부
     */
    public boolean isInstalling() {
        // False before any run and once the index has passed the last package.
        return pendingPackages != null && currentInstallIndex < pendingPackages.size();
    }

    /**
     * 설치 화면에서 돌아온 뒤 결과를 세고 다음 앱으로 진행
     */
    public void continueInstallation() {
        // Requires isInstalling() to be true, which is the only case in which this index is within
        // the list.
        String packageName = pendingPackages.get(currentInstallIndex);
        // Success is judged by whether the package is now on the device, not by any installer
        // result; for three packages of which the first two got installed, the summary reads 2
        // successes and 1 failure.
        boolean installed = isAppInstalled(packageName);
        if (installed) {
            installSuccessCount++;
        }
        Log.d(TAG, "Install " + packageName + ": " + installed);

        currentInstallIndex++;
        if (isInstalling()) {
            installCurrentApp();
        } else {
            int total = pendingPackages.size();
            new AlertDialog.Builder(context)
                    .setTitle("완료")
                    .setMessage("설치 완료!\n\n성공 " + installSuccessCount + "개, 실패 "
                            + (total - installSuccessCount) + "개")
                    .setPositiveButton("확인", null)
                    .show();
        }
    }

    private void installCurrentApp() {
        context.startActivity(installIntent(context, apkFile(pendingPackages.get(currentInstallIndex))));
    }

    /**
     * The same path is used for downloading and installing, so both always refer to the same file.
     */
    private File apkFile(String packageName) {
        return new File(context.getCacheDir(), packageName + ".apk");
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * APK를 시스템 설치 화면에 넘기는 Intent (FileProvider content URI)
     */
    static Intent installIntent(Context context, File apk) {
        // The authority is the package name plus .fileprovider, the form the tests expect in the
        // content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI without any access of its own to this app's
        // cache directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * URL에서 파일 다운로드
     */
    static void downloadFile(String urlString, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        // 15 seconds to connect and 15 seconds for each read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Resources open in order, so when getInputStream throws, as HttpURLConnection does for
        // error statuses, the target file is never opened or truncated.
        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
            is.transferTo(os);
        } finally {
            conn.disconnect();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 자원 해제
     */
    public void release() {
        dismissProgressDialog();
        executor.shutdown();
    }
}
