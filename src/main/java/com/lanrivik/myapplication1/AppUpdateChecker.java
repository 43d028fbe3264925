/*
 * Checks a remote version.json against the installed versionCode and, when the user agrees,
 * downloads the listed APK into the cache and hands it to the system installer. Network work runs
 * on one single-thread executor, and every callback, dialog and startActivity is posted back to
 * the main thread through mainHandler. If the app may not yet request package installs, the
 * downloaded file waits in pendingApk while the unknown-sources settings screen is open, and the
 * host must call onActivityResume on return so the install goes on. release dismisses both dialogs
 * and shuts the executor down, after which it rejects new checks or downloads.
 */
package com.lanrivik.myapplication1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 앱 업데이트 확인 및 설치 기능 클래스
 */
public class AppUpdateChecker {
    private static final String TAG = "AppUpdateChecker";
    private static final String VERSION_URL = "https://program-storage.example/tablet/version.json";

    private final Context context;
    private final Handler mainHandler;
    /**
     * One background thread, so a version check and a download queued together run one after the
     * other and never at once.
     */
    private final ExecutorService executor;
    private ProgressDialog progressDialog;
    private AlertDialog updateDialog;
    // 설치 권한을 기다리는 다운로드된 APK
    private File pendingApk;

    /**
     * Each method is invoked on the main thread, posted through mainHandler.
     */
    public interface UpdateCheckCallback {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdate();
        void onError(String error);
    }

    /**
     * 서버의 최신 버전 정보
     */
    public static class UpdateInfo {
        public final String latestVersion;
        public final int versionCode;
        public final String apkUrl;
        public final String updateLog;

        /**
         * version_name, version_code and apk_url are required and throw JSONException when absent
         * or of the wrong type, which checkForUpdate reports through onError; update_log falls
         * back to an empty string.
         */
        UpdateInfo(JSONObject json) throws Exception {
            latestVersion = json.getString("version_name");
            versionCode = json.getInt("version_code");
            apkUrl = json.getString("apk_url");
            updateLog = json.optString("update_log", "");
        }
    }

    public AppUpdateChecker(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * version.json의 version_code를 현재 앱의 versionCode와 비교
     */
    public void checkForUpdate(UpdateCheckCallback callback) {
        executor.execute(() -> {
            try {
                UpdateInfo info = new UpdateInfo(new JSONObject(PaymentConfig.downloadString(VERSION_URL)));
                // The int from the server is widened to long for the comparison below, so a server
                // code of 12 against an installed 11 gives onUpdateAvailable, and an equal or
                // lower code gives onNoUpdate.
                long currentCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                mainHandler.post(() -> {
                    if (info.versionCode > currentCode) {
                        callback.onUpdateAvailable(info);
                    } else {
                        callback.onNoUpdate();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "업데이트 확인 실패", e);
                // The message is passed on as it is and can be null for an exception built without
                // one.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 업데이트 다이얼로그 표시
     */
    public void showUpdateDialog(UpdateInfo updateInfo) {
        // Kept in a field so release can dismiss it; only the positive button starts the download,
        // the negative one just closes the dialog.
        updateDialog = new AlertDialog.Builder(context)
                .setTitle("새 버전 " + updateInfo.latestVersion)
                .setMessage(updateInfo.updateLog)
                .setPositiveButton("업데이트", (dialog, which) -> downloadAndInstall(updateInfo))
                .setNegativeButton("나중에", null)
                .show();
    }

    private void downloadAndInstall(UpdateInfo updateInfo) {
        // Shown on the calling main thread before the download is queued, so progress appears at
        // once.
        progressDialog = ProgressDialog.show(context, "업데이트", "다운로드 중...");
        executor.execute(() -> {
            try {
                // A fixed name, so each update download overwrites the previous update.apk in the
                // cache directory.
                File apk = new File(context.getCacheDir(), "update.apk");
                GoogleServicesInstaller.downloadFile(updateInfo.apkUrl, apk);
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    // Stored before installing so that, if the permission screen opens instead,
                    // onActivityResume can still find the file.
                    pendingApk = apk;
                    installPendingApk();
                });
            } catch (Exception e) {
                Log.e(TAG, "업데이트 다운로드 실패", e);
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(context, "업데이트 다운로드 실패: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * 설치 권한이 없으면 설정 화면을 먼저 열고, onActivityResume에서 이어서 설치
     */
    private void installPendingApk() {
        // Without permission the settings screen for this package opens, pendingApk is kept and
        // nothing is installed yet.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return;
        }
        context.startActivity(GoogleServicesInstaller.installIntent(context, pendingApk));
        // Cleared only once the installer has been started, so a later resume does not start it
        // again.
        pendingApk = null;
    }

    /**
     * 사용자가 앱으로 돌아옴
     */
    public void onActivityResume() {
        // Both checks are needed: returning from settings without granting the permission leaves
        // pendingApk in place and does nothing.
        if (pendingApk != null && context.getPackageManager().canRequestPackageInstalls()) {
            installPendingApk();
        }
    }

    /**
     * 자원 해제
     */
    public void release() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // shutdown lets an already queued task finish, so its posted callback can still run after
        // release.
        executor.shutdown();
    }
}
