/*
 * Tests the app's self-update prompt under Robolectric, using the launch, dialog and
 * started-activity helpers inherited from PhoneTest. After launch, pressing the positive button of
 * the dialog found by the text "새 버전 1.1" must open the update APK through the app's file
 * provider. If package installs can't yet be requested, the app must first open the
 * unknown-sources settings screen, then open the APK once the user comes back. A served
 * version_code of 1 must show no alert dialog.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;
import stubs.StubServer;

public class UpdateTest extends PhoneTest {
    private static final String UPDATE_APK = "content://com.lanrivik.myapplication1.fileprovider/apks/update.apk";

    private void pressUpdate() throws Exception {
        AlertDialog dialog = awaitDialog("새 버전 1.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerVersionDownloadsAndOpensInstaller() throws Exception {
        // Granting install permission before launch makes the button lead straight to the
        // installer, so the settings detour tested below is skipped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        pressUpdate();
        Intent intent = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UPDATE_APK, intent.getDataString());
    }

    @Test
    public void withoutInstallPermissionAsksFirstThenInstallsOnReturn() throws Exception {
        launch();
        pressUpdate();
        Intent settings = awaitStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lanrivik.myapplication1", settings.getDataString());
        // Granting the permission only while the settings screen is open is what lets the resume
        // path retry the install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        comeBack();
        assertEquals(UPDATE_APK, awaitStarted().getDataString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Replaces the served version file so that the check reports version_code 1 and name
        // "1.0".
        StubServer.serve("program-storage.example", "/tablet/version.json",
                "{\"version_code\": 1, \"version_name\": \"1.0\", \"apk_url\": \"https://program-storage.example/tablet/app-release.apk\"}");
        launch();
        // A fixed settle replaces awaiting a dialog, since none is expected. Forty rounds of 50 ms
        // idling plus 50 ms sleep give the network call time to finish before the assertion.
        Phone.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
