/*
 * Drives the btnGoogleServices button of MainActivity against the stub server. One test checks
 * that each APK lands in the cache and reaches the system installer in order, with a summary
 * counting which packages got installed; another that a device already holding all three packages
 * gets a toast and no started screen; a third that without install permission a dialog leads to
 * the unknown-sources settings screen.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

public class GoogleServicesTest extends PhoneTest {

    @Test
    public void downloadsAndHandsEachApkToTheInstaller() throws Exception {
        launchPaid();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Granting install permission up front lets the button go straight to the installer
        // screens.
        packages.setCanRequestPackageInstalls(true);
        tap(R.id.btnGoogleServices);

        // The order in which the installer screens are expected.
        String[] expected = {"com.google.android.gsf", "com.google.android.gms", "com.android.vending"};
        for (int i = 0; i < expected.length; i++) {
            Intent intent = awaitStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            // The content URI combines the package-based authority, the apks path and the
            // package's file name.
            assertEquals("content://com.lanrivik.myapplication1.fileprovider/apks/" + expected[i] + ".apk",
                    intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File apk = new File(activity.getCacheDir(), expected[i] + ".apk");
            assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("stand-in APK"));
            // The user installs all but the last, then comes back to the app.
            if (i < expected.length - 1) {
                PackageInfo info = new PackageInfo();
                info.packageName = expected[i];
                packages.installPackage(info);
            }
            // comeBack takes the activity from pause back to resume, the return the install flow
            // waits for before checking the package and moving to the next.
            comeBack();
        }
        AlertDialog result = awaitDialog("설치 완료!");
        // Two of the three packages were installed before returning and the last was not, hence 2
        // successes and 1 failure.
        assertTrue(message(result).contains("성공 2개, 실패 1개"));
    }

    @Test
    public void nothingToInstallWhenAllAreInstalled() throws Exception {
        launchPaid();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setCanRequestPackageInstalls(true);
        for (String name : new String[] {"com.google.android.gsf", "com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages.installPackage(info);
        }
        tap(R.id.btnGoogleServices);
        await(() -> "설치할 Google 서비스가 없습니다.".equals(toast()));
        // Nothing was started, as no installer screen should open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionOffersItsSettings() throws Exception {
        launchPaid();
        tap(R.id.btnGoogleServices);
        // Install permission stays false here, as PhoneTest set it, so the dialog comes before any
        // screen.
        AlertDialog dialog = awaitDialog("알 수 없는 출처");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = awaitStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.lanrivik.myapplication1", intent.getDataString());
    }
}
