/*
 * Checks the btnKorean button: an unpaid device gets a payment toast and nothing is written; a
 * paid device without WRITE_SETTINGS is sent to that settings screen; a paid device holding the
 * permission gets ko-KR written to both the System and Global system_locales keys.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;

public class KoreanButtonTest extends PhoneTest {

    /**
     * Reads the key from Global when global is true and from System otherwise; null means it was
     * never written.
     */
    private String setting(boolean global) {
        ContentResolver resolver = activity.getContentResolver();
        return global ? Settings.Global.getString(resolver, "system_locales")
                : Settings.System.getString(resolver, "system_locales");
    }

    @Test
    public void unpaidGetsPaymentToastAndWritesNothing() throws Exception {
        launch();
        await(() -> status().equals("미결제"));
        tap(R.id.btnKorean);
        assertEquals("먼저 결제가 필요합니다", toast());
        assertNull(setting(true));
        assertNull(setting(false));
    }

    @Test
    public void paidWithoutWriteSettingsOpensThatScreen() throws Exception {
        launchPaid();
        // Setting the app op for WRITE_SETTINGS to MODE_ERRORED is how this test denies the
        // permission.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(R.id.btnKorean);
        assertEquals("시스템 설정 수정 권한을 허용해 주세요", toast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.lanrivik.myapplication1", intent.getDataString());
        assertNull(setting(false));
    }

    @Test
    public void paidAndAllowedWritesKorean() throws Exception {
        launchPaid();
        tap(R.id.btnKorean);
        // Both keys must hold the same tag after a successful tap.
        assertEquals("ko-KR", setting(true));
        assertEquals("ko-KR", setting(false));
        assertEquals("시스템 언어가 한국어(으)로 설정되었습니다", toast());
    }
}
