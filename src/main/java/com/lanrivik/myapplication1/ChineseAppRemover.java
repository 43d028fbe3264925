/*
 * Fetches a JSON config from a fixed address, reads two list URLs from it, downloads those
 * newline-separated package lists on a single background thread, and posts back to the main thread
 * to show a confirmation dialog. On confirmation, the installed packages from the first list are
 * uninstalled one at a time through the system uninstall screen, driven by an index that advances
 * after a fixed delay, through onUninstallResult, or through continueUninstall. After the last
 * entry, packages from the second list are disabled on the worker thread by a shell command. The
 * pending lists and counters are shared across these steps and are cleared once the result dialog
 * is shown.
 */
package com.lanrivik.myapplication1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 중국 앱 삭제 및 비활성화 기능 클래스
 */
public class ChineseAppRemover {
    private static final String TAG = "ChineseAppRemover";
    /**
     * The JSON at this address is expected to hold "uninstall_list" and "disable_list" keys, each
     * naming a plain-text list URL.
     */
    private static final String CONFIG_URL = "https://program-storage.example/tablet/config_mobile.json";

    private final Context context;
    private final Handler mainHandler;
    /**
     * A single worker thread runs downloads and the disable pass in submission order, never
     * concurrently.
     */
    private final ExecutorService executor;
    /**
     * Counts packages confirmed removed in the current run; executeRemoval resets it to zero.
     */
    private int uninstallSuccessCount;
    private int uninstallSkippedCount;
    /**
     * Position in pendingUninstallApps of the package whose uninstall screen is current; a value
     * equal to the list size means the uninstall phase is over.
     */
    private int currentUninstallIndex;
    private ProgressDialog progressDialog;
    /**
     * The installed subset of the uninstall list for the current run, or null before a run starts
     * and after its result is shown.
     */
    private List<String> pendingUninstallApps;
    private List<String> pendingDisableApps;

    /**
     * 삭제 진행 중인지 여부를 반환합니다.
     * @return pendingUninstallApps != null && currentUninstallIndex < pendingUninstallApps.size()
     */
    public boolean isUninstalling() {
        // This is true only from executeRemoval until the index passes the last entry, and false
        // again once the lists are nulled after the result dialog.
        return pendingUninstallApps != null && currentUninstallIndex < pendingUninstallApps.size();
    }

    /**
     * 생성자
     */
    public ChineseAppRemover(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 중국 앱 삭제 프로세스 시작
     */
    public void startRemoval() {
        // showProgressDialog posts to the main handler, so the spinner appears only after this
        // method returns, even on the main thread.
        showProgressDialog("준비 중...", "설정 파일 다운로드 중...");

        executor.execute(() -> {
            try {
                // 1. config_mobile.json 다운로드
                String configJson = downloadString(CONFIG_URL);
                // Any network or parse failure falls through to the catch below; a missing key
                // yields an empty string, which skips that list entirely.
                JSONObject config = new JSONObject(configJson);

                String uninstallListUrl = config.optString("uninstall_list", "");
                String disableListUrl = config.optString("disable_list", "");

                // 2. 삭제 대상 목록 다운로드
                List<String> uninstallApps = new ArrayList<>();
                if (!uninstallListUrl.isEmpty()) {
                    String content = downloadString(uninstallListUrl);
                    // Trimming each piece also strips the trailing carriage return of CRLF files,
                    // and blank lines are dropped; for example, "a\r\n\r\nb" becomes [a, b].
                    for (String line : content.split("\n")) {
                        line = line.trim();
                        if (!line.isEmpty()) uninstallApps.add(line);
                    }
                }

                // 3. 비활성화 대상 목록 다운로드
                List<String> disableApps = new ArrayList<>();
                if (!disableListUrl.isEmpty()) {
                    String content = downloadString(disableListUrl);
                    for (String line : content.split("\n")) {
                        line = line.trim();
                        if (!line.isEmpty()) disableApps.add(line);
                    }
                }

                Log.d(TAG, "Uninstall list count: " + uninstallApps.size());
                Log.d(TAG, "Disable list count: " + disableApps.size());

                // 4. UI 스레드에서 확인 다이얼로그 표시
                // Dialogs and toasts must be created on the main thread, so the result is posted
                // back from the worker.
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    // The lists shown here are unfiltered; whether each package is installed is
                    // checked only after the user confirms.
                    showConfirmDialog(uninstallApps, disableApps);
                });

            } catch (Exception e) {
                Log.e(TAG, "获取配置文件失败", e);
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    Toast.makeText(context, "설정 파일 다운로드 실패: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * 설치된 앱 필터링
     */
    private List<String> filterInstalledApps(List<String> packages) {
        List<String> installed = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        for (String packageName : packages) {
            try {
                // NameNotFoundException means the package is not installed and it is left out;
                // order is preserved and duplicates stay duplicated.
                pm.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // 앱이 설치되지 않음
            }
        }

        return installed;
    }

    /**
     * 확인 다이얼로그 표시
     */
    private void showConfirmDialog(List<String> uninstallApps, List<String> disableApps) {
        StringBuilder message = new StringBuilder();

        Log.d(TAG, "showConfirmDialog - uninstall: " + uninstallApps.size() + ", disable: " + disableApps.size());

        // 처리할 앱이 없으면 안내만 표시
        if (uninstallApps.isEmpty() && disableApps.isEmpty()) {
            // No dialog is shown and no state changes, so removal never starts.
            Toast.makeText(context, "삭제하거나 비활성화할 앱이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // 처음 10개 삭제 대상 표시
        if (!uninstallApps.isEmpty()) {
            message.append("삭제할 앱 (").append(uninstallApps.size()).append("개):\n");
            // For example, 14 uninstall entries list the first 10 followed by "... 외 4개".
            for (int i = 0; i < Math.min(uninstallApps.size(), 10); i++) {
                message.append("• ").append(uninstallApps.get(i)).append("\n");
            }
            if (uninstallApps.size() > 10) {
                message.append("... 외 ").append(uninstallApps.size() - 10).append("개\n");
            }
            message.append("\n");
        }

        // 처음 5개 비활성화 대상 표시
        if (!disableApps.isEmpty()) {
            message.append("비활성화할 앱 (").append(disableApps.size()).append("개):\n");
            // The disable list is capped at 5 names, with the remainder given only as a count.
            for (int i = 0; i < Math.min(disableApps.size(), 5); i++) {
                message.append("• ").append(disableApps.get(i)).append("\n");
            }
            if (disableApps.size() > 5) {
                message.append("... 외 ").append(disableApps.size() - 5).append("개\n");
            }
        }

        new AlertDialog.Builder(context)
                .setTitle("중국 앱 삭제")
                .setMessage(message.toString())
                .setPositiveButton("실행", (dialog, which) -> {
                    // Runs on the main thread from the button click; only the uninstall list is
                    // filtered by install state, while the disable list is used as downloaded.
                    executeRemoval(uninstallApps, disableApps);
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * 앱 이름 가져오기 (UI 표시용)
     */
    private String getAppName(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Any failure, including a package that is no longer installed, returns the package
            // name itself.
            return appInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * 삭제 실행
     */
    private void executeRemoval(List<String> uninstallApps, List<String> disableApps) {
        // 삭제할 앱만 필터링
        List<String> appsToUninstall = filterInstalledApps(uninstallApps);

        // 상태 저장 (onUninstallResult에서 사용)
        pendingUninstallApps = appsToUninstall;
        // All counters are reset before the first uninstall, so a new run never inherits a
        // previous run's results.
        pendingDisableApps = disableApps;
        currentUninstallIndex = 0;
        uninstallSuccessCount = 0;
        // Packages on the list but not installed are skipped: nothing is attempted for them, so
        // the result counts them neither as removed nor as failed.
        uninstallSkippedCount = uninstallApps.size() - appsToUninstall.size();

        // If nothing on the list is installed, the run goes straight to the disable phase.
        if (appsToUninstall.isEmpty()) {
            executeDisableApps();
        } else {
            // 첫 번째 앱 삭제 시작
            Toast.makeText(context, String.format("총 %d개 앱을 삭제합니다. 각 앱마다 확인이 필요합니다.", appsToUninstall.size()),
                    Toast.LENGTH_LONG).show();
            uninstallNextApp();
        }
    }

    /**
     * 다음 앱 삭제 시작
     */
    private void uninstallNextApp() {
        if (pendingUninstallApps == null || currentUninstallIndex >= pendingUninstallApps.size()) {
            // 모든 앱 삭제 완료, 비활성화 실행
            executeDisableApps();
            return;
        }

        String packageName = pendingUninstallApps.get(currentUninstallIndex);
        Log.d(TAG, "Uninstalling app " + (currentUninstallIndex + 1) + "/" + pendingUninstallApps.size() + ": " + packageName);

        // 삭제 Intent 발송
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        // Asks the uninstaller to report its outcome to the caller, so an activity can pass it on
        // to onUninstallResult.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        // Activity context인 경우 startActivityForResult 사용
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1002);
        } else {
            // A non-activity context needs NEW_TASK to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Application context인 경우 결과를 받을 수 없으므로 잠시 후 다음 앱으로
            currentUninstallIndex++;
            // The index advances immediately without waiting for the user, so a new uninstall
            // screen is launched every 500 ms, and successes are never counted on this path.
            mainHandler.postDelayed(this::uninstallNextApp, 500);
        }
    }

    /**
     * 삭제 결과 처리
     * @param success 삭제 성공 여부
     */
    public void onUninstallResult(boolean success) {
        // Each call advances the index by exactly one. It is therefore meant to be called once per
        // uninstall screen launched with request code 1002, and an extra call would skip a
        // package.
        if (success) {
            uninstallSuccessCount++;
            Log.d(TAG, "Uninstall success: " + pendingUninstallApps.get(currentUninstallIndex));
        } else {
            Log.d(TAG, "Uninstall cancelled/failed: " + pendingUninstallApps.get(currentUninstallIndex));
        }

        // 다음 앱으로 계속
        currentUninstallIndex++;
        // Waits 300 ms before launching the next uninstall screen.
        mainHandler.postDelayed(this::uninstallNextApp, 300);
    }

    /**
     * 앱 삭제 후 다음 앱으로 자동 진행
     */
    public void continueUninstall() {
        // An alternative to onUninstallResult: success is judged by whether the package is still
        // installed rather than by a reported result. It does nothing when no run is active.
        if (isUninstalling()) {
            String currentPackage = pendingUninstallApps.get(currentUninstallIndex);

            // 현재 앱이 설치되어 있는지 확인하여 삭제 성공 여부 판단
            if (!isAppInstalled(currentPackage)) {
                uninstallSuccessCount++;
                Log.d(TAG, "App uninstalled: " + currentPackage);
            }

            currentUninstallIndex++;
            uninstallNextApp();
        }
    }

    /**
     * 앱 설치 여부 확인
     */
    private boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 앱 비활성화 실행
     */
    private void executeDisableApps() {
        // With no disable list, the result is shown at once with zero disable counts.
        if (pendingDisableApps == null || pendingDisableApps.isEmpty()) {
            showFinalResult();
            return;
        }

        showProgressDialog("비활성화 중...", "앱 비활성화 중...");

        executor.execute(() -> {
            int disableSuccess = 0;
            int disableFail = 0;

            // The loop runs on the worker thread. Progress text is posted to the main thread
            // because the dialog is touched only there, and getAppName is evaluated inside that
            // posted lambda.
            for (int i = 0; i < pendingDisableApps.size(); i++) {
                final String pkg = pendingDisableApps.get(i);
                final int idx = i;

                mainHandler.post(() -> updateProgressDialog("비활성화 중...",
                        String.format("앱 비활성화 중 (%d/%d): %s", idx + 1, pendingDisableApps.size(), getAppName(pkg))));

                // disableApp blocks until its process exits, so packages are disabled strictly one
                // after another.
                if (disableApp(pkg)) {
                    disableSuccess++;
                } else {
                    disableFail++;
                }
            }

            final int finalDisableSuccess = disableSuccess;
            final int finalDisableFail = disableFail;

            mainHandler.post(() -> {
                dismissProgressDialog();
                // Failures are the installed packages not confirmed removed; for example, 9
                // installed and 7 removed gives 2.
                showResultDialog(uninstallSuccessCount,
                        pendingUninstallApps.size() - uninstallSuccessCount,
                        finalDisableSuccess, finalDisableFail);
                // The lists are cleared after the dialog is built, which makes isUninstalling
                // false and lets a new run start cleanly.
                pendingUninstallApps = null;
                pendingDisableApps = null;
            });
        });
    }

    /**
     * 최종 결과 표시 (비활성화 없이)
     */
    private void showFinalResult() {
        // A null list counts as zero attempted uninstalls, so the failure count cannot go
        // negative.
        int total = pendingUninstallApps != null ? pendingUninstallApps.size() : 0;
        showResultDialog(uninstallSuccessCount, total - uninstallSuccessCount, 0, 0);
        pendingUninstallApps = null;
        pendingDisableApps = null;
    }

    /**
     * 앱 비활성화
     */
    private boolean disableApp(String packageName) {
        try {
            // Runs the package manager's disable-user command for user 0 as a child process, with
            // the package name as a separate argument rather than part of a shell string.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"pm", "disable-user", "--user", "0", packageName});
            // Blocks the worker thread until the command exits; only then is its first output line
            // read.
            int exitCode = process.waitFor();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String output = reader.readLine();
            reader.close();
            process.destroy();

            Log.d(TAG, "Disable " + packageName + ": exitCode=" + exitCode + ", output=" + output);
            // Exit code 0 counts as success, and so does a first output line containing "disabled"
            // even when the exit code is non-zero.
            return exitCode == 0 || (output != null && output.contains("disabled"));
        } catch (Exception e) {
            Log.e(TAG, "禁用失败: " + packageName, e);
            return false;
        }
    }

    /**
     * 결과 다이얼로그 표시
     */
    private void showResultDialog(int uninstallSuccess, int uninstallFail,
                                   int disableSuccess, int disableFail) {
        StringBuilder message = new StringBuilder();
        message.append("처리 완료!\n\n");

        // A section is omitted when both of its counts are zero; for example, (0, 0, 3, 1)
        // produces only the disable line, with its failure count and the permission note.
        if (uninstallSuccess > 0 || uninstallFail > 0) {
            message.append("삭제: 성공 ").append(uninstallSuccess).append("개");
            if (uninstallFail > 0) {
                message.append(", 실패 ").append(uninstallFail).append("개");
            }
            message.append("\n");
        }

        if (disableSuccess > 0 || disableFail > 0) {
            message.append("비활성화: 성공 ").append(disableSuccess).append("개");
            if (disableFail > 0) {
                message.append(", 실패 ").append(disableFail).append("개");
            }
            message.append("\n");
        }

        // The note appears if either phase reports any failure.
        if (uninstallFail > 0 || disableFail > 0) {
            message.append("\n일부 앱은 권한 부족으로 처리되지 않았습니다.");
        }

        new AlertDialog.Builder(context)
                .setTitle("완료")
                .setMessage(message.toString())
                .setPositiveButton("확인", null)
                .show();
    }

    /**
     * URL에서 문자열 다운로드
     */
    private String downloadString(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Each timeout is 15 seconds; the read timeout applies to each blocking read, not to the
        // whole download.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        // For an HTTP error status, getInputStream throws, and the exception propagates to
        // startRemoval's catch.
        try (InputStream is = conn.getInputStream()) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            StringBuilder result = new StringBuilder();
            while ((bytesRead = is.read(buffer)) != -1) {
                result.append(new String(buffer, 0, bytesRead));
            }
            return result.toString();
        } finally {
            // The connection is released whether reading succeeds or throws.
            conn.disconnect();
        }
    }

    /**
     * 进度对话框管理
     */
    private void showProgressDialog(String title, String message) {
        // Posting lets this be called from any thread. One non-cancelable spinner is created
        // lazily and then reused, with only its title and message updated.
        mainHandler.post(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    /**
     * Called only from code already on the main thread; it does nothing if the dialog is not
     * showing.
     */
    private void updateProgressDialog(String title, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
    }

    /**
     * The reference is kept after dismissal so a later showProgressDialog reuses the same dialog.
     */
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
        // Already queued tasks still finish after shutdown, but new ones are rejected, so
        // startRemoval cannot be used after release.
        executor.shutdown();
    }
}
