/*
 * Returns a Context whose resources resolve against the given language tags, built from a copy of
 * the current configuration so the original context is left unchanged.
 */
package com.lanrivik.myapplication1;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

/**
 * 应用界面语言工具类
 */
public class LocaleHelper {

    /**
     * 返回使用指定语言的上下文
     * @param context 原上下文
     * @param languageTag 语言标签（如 "ko-KR", "en-US"）
     */
    public static Context setLocale(Context context, String languageTag) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(LocaleList.forLanguageTags(languageTag));
        return context.createConfigurationContext(config);
    }
}
