/*
 * Tries to switch the device language to a given tag by several independent routes and reports
 * whether any of them went through. The public entry parses the tag into a Locale. Then, by SDK
 * level, it writes the tag to the system_locales key in Global settings (and below API 33 also in
 * System settings) and pushes a Configuration through reflected activity-manager calls. Each route
 * catches its own failure so the later ones still run. A separate root path sets locale properties
 * through su and then kills SystemUI, while helpers probe write access to Global settings and read
 * back the context's current locale.
 */
package com.lanrivik.myapplication1;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 修改系统语言的工具类
 * 
 * ⚠️ 警告：此功能使用了隐藏 API 和系统权限
 * - 在普通应用中可能无法工作
 */
public class SystemLocaleChanger {
    private static final String TAG = "SystemLocaleChanger";

    /**
     * 尝试修改系统语言
     * @param context 应用上下文
     * @param localeCode 语言代码（如 "zh-CN", "en-US"）
     * @return 是否设置成功
     */
    public static boolean changeSystemLocale(Context context, String localeCode) {
        try {
            Log.i(TAG, "==========================================");
            Log.i(TAG, "开始修改系统语言: " + localeCode);
            Log.i(TAG, "Android 版本: SDK " + Build.VERSION.SDK_INT);
            Log.i(TAG, "==========================================");

            // A null tag throws here and the catch below turns it into false; for "zh-CN" this
            // yields language zh and country CN.
            Locale locale = getLocaleFromCode(localeCode);

            // Android 13+ (API 33+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Both branches return true only when at least one settings write or the
                // reflection update went through.
                return changeSystemLocaleAndroid13(context, locale);
            }
            // 其他版本使用 LocaleList
            return changeSystemLocaleAndroid7(context, locale);

        } catch (Exception e) {
            // Reached only by exceptions escaping outside the helpers' own try blocks, such as a
            // failed parse.
            Log.e(TAG, "修改系统语言失败", e);
            return false;
        }
    }

    /**
     * Android 13+ (API 33+) 修改系统语言 - 使用隐藏 API
     */
    private static boolean changeSystemLocaleAndroid13(Context context, Locale locale) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A one-entry list, so toLanguageTags gives a single tag such as "zh-CN".
                LocaleList localeList = new LocaleList(locale);
                // Set by each route that does not throw; it stays false only if both the settings
                // write and the reflection failed.
                boolean changed = false;

                // 尝试通过 Global 设置
                try {
                    // Without the needed permission the platform throws here; the catch keeps that
                    // from skipping the reflection route.
                    Settings.Global.putString(context.getContentResolver(),
                        "system_locales", 
                        localeList.toLanguageTags());
                    changed = true;
                    
                    Log.i(TAG, "已设置 Settings.Global.system_locales = " + localeList.toLanguageTags());
                } catch (Exception e) {
                    Log.w(TAG, "无法设置 Global.system_locales: " + e.getMessage());
                }
                
                // 尝试通过反射调用系统方法
                try {
                    // Failures here are only logged; success then rests on the write above.
                    updateSystemLocaleViaReflection(localeList);
                    changed = true;
                } catch (Exception e) {
                    Log.w(TAG, "反射方法失败: " + e.getMessage());
                }
                
                // Logged whether or not anything succeeded; only the return value tells the
                // outcome.
                Log.i(TAG, "系统语言已设置为: " + localeList.toLanguageTags());
                return changed;
            }
        } catch (Exception e) {
            Log.e(TAG, "Android 13+ 修改系统语言失败", e);
        }
        // Reached only after the outer catch, since the caller already checks the same SDK level.
        return false;
    }

    /**
     * Android 7+ (API 24+) 修改系统语言
     */
    private static boolean changeSystemLocaleAndroid7(Context context, Locale locale) {
        try {
            LocaleList localeList = new LocaleList(locale);
            boolean changed = false;
            
            // 尝试通过 System 设置（需要特殊权限）
            try {
                // Tried first; a failure here does not stop the Global write or the reflection
                // below.
                Settings.System.putString(context.getContentResolver(),
                    "system_locales", 
                    localeList.toLanguageTags());
                changed = true;
                Log.i(TAG, "已设置 Settings.System.system_locales = " + localeList.toLanguageTags());
            } catch (Exception e) {
                Log.w(TAG, "无法设置 System.system_locales: " + e.getMessage());
            }

            // 尝试通过 Global 设置
            try {
                Settings.Global.putString(context.getContentResolver(),
                    "system_locales", 
                    localeList.toLanguageTags());
                changed = true;
                Log.i(TAG, "已设置 Settings.Global.system_locales = " + localeList.toLanguageTags());
            } catch (Exception e) {
                Log.w(TAG, "无法设置 Global.system_locales: " + e.getMessage());
            }

            // 通过反射尝试更新系统配置
            try {
                updateSystemLocaleViaReflection(localeList);
                changed = true;
            } catch (Exception e) {
                Log.w(TAG, "反射方法失败: " + e.getMessage());
            }

            // True only when at least one write above or the reflection update went through.
            Log.i(TAG, "系统语言已设置为: " + localeList.toLanguageTags());
            return changed;
        } catch (Exception e) {
            Log.e(TAG, "Android 7+ 修改系统语言失败", e);
            return false;
        }
    }

    /**
     * 旧版本修改系统语言
     */
    private static boolean changeSystemLocaleLegacy(Context context, Locale locale) {
        try {
            // 尝试设置 Settings
            String localeStr = locale.getLanguage() + "_" + locale.getCountry();
            
            try {
                // A failed write here does not change the result; only the configuration update
                // below decides it.
                Settings.System.putString(context.getContentResolver(),
                    "system_locales", 
                    localeStr);
            } catch (Exception e) {
                Log.w(TAG, "无法设置 system_locales，权限不足");
            }

            // 更新应用 Configuration
            Configuration config = context.getResources().getConfiguration();
            // Mutates the configuration of this context's resources in place and then applies it,
            // so only these resources switch language.
            config.locale = locale;
            context.getResources().updateConfiguration(config, 
                context.getResources().getDisplayMetrics());

            Log.i(TAG, "系统语言已设置为: " + localeStr);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "旧版本修改系统语言失败", e);
            return false;
        }
    }

    /**
     * 通过反射更新系统配置
     */
    private static void updateSystemLocaleViaReflection(LocaleList localeList) throws Exception {
        // 尝试获取 ActivityManagerNative
        try {
            // Looked up by name at run time; where the class does not exist, the
            // ClassNotFoundException branch below takes over.
            Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Method getDefault = activityManagerNative.getMethod("getDefault");
            Object activityManager = getDefault.invoke(null);
            
            // A null manager makes the method return normally, so the caller still counts this
            // route as successful.
            if (activityManager != null) {
                Method updateConfiguration = activityManager.getClass()
                    .getMethod("updatePersistentConfiguration", Configuration.class);
                
                // A fresh Configuration carries only the locale list; its other fields stay at
                // their defaults.
                Configuration config = new Configuration();
                config.setLocales(localeList);
                updateConfiguration.invoke(activityManager, config);
                
                Log.i(TAG, "通过反射成功更新系统语言配置");
            }
        } catch (ClassNotFoundException e) {
            // Only a missing class leads here; other reflection errors, such as a missing method
            // or a failure inside the invoked call, propagate to the caller.
            Log.i(TAG, "尝试使用 ActivityManager 更新配置");
            updateConfigurationViaActivityManager(localeList);
        }
    }

    /**
     * 通过 ActivityManager 更新配置
     */
    private static void updateConfigurationViaActivityManager(LocaleList localeList) throws Exception {
        try {
            Class<?> activityManager = Class.forName("android.app.ActivityManager");
            Method getService = activityManager.getMethod("getService");
            Object service = getService.invoke(null);
            
            // As in the method above, a null service returns without throwing, which the caller
            // treats as success.
            if (service != null) {
                Configuration config = new Configuration();
                config.setLocales(localeList);
                
                Method updateConfig = service.getClass()
                    .getMethod("updatePersistentConfiguration", Configuration.class);
                updateConfig.invoke(service, config);
                
                Log.i(TAG, "通过 ActivityManager 成功更新系统语言");
            }
        } catch (Exception e) {
            Log.w(TAG, "ActivityManager 更新失败: " + e.getMessage());
            // Rethrown after logging so the caller's catch leaves its success flag unset for this
            // route.
            throw e;
        }
    }

    /**
     * 通过 Shell 命令修改系统语言（需要 root）
     */
    public static void changeSystemLocaleViaCommand(Context context, String localeCode) {
        try {
            // 使用 setprop
            String[] commands = {
                "setprop persist.sys.locale " + localeCode,
                "setprop persist.sys.localelist " + localeCode
            };

            // Both properties receive the code exactly as passed, e.g. "zh-CN", spliced into the
            // shell string without parsing.
            for (String cmd : commands) {
                // Runs in a root shell and is waited for, but a setprop that fails or is refused
                // is not noticed here.
                Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
                // Blocking until su exits keeps the two setprop calls in order before the SystemUI
                // restart.
                process.waitFor();
                process.destroy();
                Log.i(TAG, "执行命令: " + cmd);
            }

            // 重启系统 UI
            restartSystemUI();

        } catch (Exception e) {
            // If su cannot be started, the first exec throws here and the SystemUI restart is
            // skipped.
            Log.e(TAG, "通过命令修改系统语言失败（需要 root 权限）", e);
        }
    }

    /**
     * 重启系统 UI
     */
    private static void restartSystemUI() {
        try {
            // Only reached after both setprop processes have finished.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"su", "-c", "pkill -f com.android.systemui"});
            // Waits for pkill to finish so the method returns only after the kill attempt ends.
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            Log.e(TAG, "重启系统UI失败", e);
        }
    }

    /**
     * 检查是否有修改系统语言的权限
     */
    public static boolean hasPermission(Context context) {
        try {
            // 尝试写入一个测试设置
            String testKey = "test_system_setting";
            // The timestamp makes the value unlikely to match anything already stored, so a
            // matching read-back shows this write landed.
            String testValue = "test_" + System.currentTimeMillis();
            
            Settings.Global.putString(context.getContentResolver(), testKey, testValue);
            String readValue = Settings.Global.getString(context.getContentResolver(), testKey);
            
            // 清理测试数据
            Settings.Global.putString(context.getContentResolver(), testKey, null);
            
            // A write that had no effect leaves a different value, giving false without any
            // exception.
            boolean hasPermission = testValue.equals(readValue);
            Log.i(TAG, "WRITE_SECURE_SETTINGS 权限状态: " + (hasPermission ? "已授予" : "未授予"));
            return hasPermission;
            
        } catch (SecurityException e) {
            Log.w(TAG, "没有 WRITE_SECURE_SETTINGS 权限: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.w(TAG, "权限检查失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从语言代码获取 Locale
     */
    private static Locale getLocaleFromCode(String localeCode) {
        // Splits on hyphens: "zh-CN" gives a language-country Locale, "en" a language-only one,
        // and three parts such as "zh-Hant-TW" keep only the first part.
        String[] parts = localeCode.split("-");
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /**
     * 获取当前系统语言
     */
    public static String getCurrentSystemLocale(Context context) {
        // Reads the locales of the given context's resources, which the underscore-joining route
        // updates, and uses the first entry.
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        if (localeList.size() > 0) {
            Locale locale = localeList.get(0);
            // A locale without a country gives the language followed by a bare hyphen, e.g. "en-".
            return locale.getLanguage() + "-" + locale.getCountry();
        }
        return "unknown";
    }
}
