/*
 * Writes a language tag list into the system_locales key of Settings.System and logs the System
 * and Global values of that key for checking. Writing needs WRITE_SETTINGS, and a failure is only
 * logged, so the caller gets no signal.
 */
package com.lanrivik.myapplication1;

import android.content.ContentResolver;
import android.content.Context;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;

/**
 * 写入并检查系统语言设置
 */
public class SettingsEditor {
    private static final String TAG = "SettingsEditor";

    /**
     * 把语言标签列表写入 Settings.System.system_locales（需要 WRITE_SETTINGS）
     */
    public static void setSystemLocales(Context context, String localeTag) {
        // Passing the tags through LocaleList normalises the string, keeping the order of a
        // comma-separated list.
        String tags = LocaleList.forLanguageTags(localeTag).toLanguageTags();
        try {
            // Without WRITE_SETTINGS this throws a SecurityException, which the catch below logs
            // as a warning.
            Settings.System.putString(context.getContentResolver(), "system_locales", tags);
            Log.i(TAG, "已设置 Settings.System.system_locales = " + tags);
        } catch (Exception e) {
            Log.w(TAG, "无法设置 System.system_locales: " + e.getMessage());
        }
    }

    /**
     * 输出当前 System 与 Global 的 system_locales
     */
    public static void dumpLocaleSettings(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Log.i(TAG, "Settings.System.system_locales = " + Settings.System.getString(resolver, "system_locales"));
        // Global is only read here; nothing in this class writes it.
        Log.i(TAG, "Settings.Global.system_locales = " + Settings.Global.getString(resolver, "system_locales"));
    }
}
