/*
 * Checks the btnRemoveChineseApps button: a confirm dialog summarises the uninstall and disable
 * lists, confirming starts an uninstall screen for each installed listed app with request code
 * 1002 and then shows a summary. A config that cannot be downloaded, or lists with no entries,
 * give toasts instead.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.StubServer;

public class RemoveChineseAppsTest extends PhoneTest {

    @Test
    public void confirmsThenUninstallsInstalledOnesAndDisablesTheRest() throws Exception {
        launchPaid();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Only these three of the listed apps are put on the device.
        String[] installed = {"com.example.cn.browser", "com.example.cn.launcher", "com.example.cn.wallet"};
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages.installPackage(info);
        }
        tap(R.id.btnRemoveChineseApps);

        // The title counts every entry on the uninstall list, not just the three installed ones.
        AlertDialog confirm = awaitDialog("삭제할 앱 (12개)");
        String shown = message(confirm);
        // The message cuts the list short and sums up the rest as 외 2개, so wallet, which falls in
        // the hidden part, is not shown.
        assertTrue(shown.contains("• com.example.cn.cleaner\n... 외 2개"));
        assertFalse(shown.contains("com.example.cn.wallet"));
        assertTrue(shown.contains("비활성화할 앱 (3개):\n• com.example.cn.cloud"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        for (String name : installed) {
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
            assertEquals(1002, started[0].requestCode);
            assertEquals(Intent.ACTION_DELETE, started[0].intent.getAction());
            assertEquals("package:" + name, started[0].intent.getDataString());
            // Deleting the package and then delivering RESULT_OK plays the part of the uninstaller
            // finishing, after which the next uninstall screen is awaited.
            packages.deletePackage(name);
            shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        }

        // All three deletions and all three disables are counted as successes.
        assertEquals("처리 완료!\n\n삭제: 성공 3개\n비활성화: 성공 3개\n", message(awaitDialog("처리 완료!")));
    }

    @Test
    public void unreachableConfigGivesToast() throws Exception {
        // With the config path served as null the download fails, and only a toast with the error
        // follows.
        StubServer.serve("program-storage.example", "/tablet/config_mobile.json", null);
        launchPaid();
        tap(R.id.btnRemoveChineseApps);
        await(() -> toast() != null && toast().startsWith("설정 파일 다운로드 실패: "));
    }

    @Test
    public void emptyListsGiveToast() throws Exception {
        // A lone newline counts as an empty list just as an empty body does.
        StubServer.serve("program-storage.example", "/tablet/uninstall_list.txt", "\n");
        StubServer.serve("program-storage.example", "/tablet/disable_list.txt", "");
        launchPaid();
        tap(R.id.btnRemoveChineseApps);
        await(() -> "삭제하거나 비활성화할 앱이 없습니다.".equals(toast()));
    }
}
