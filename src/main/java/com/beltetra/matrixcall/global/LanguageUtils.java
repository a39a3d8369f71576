/*
 * Turns the locale name stored by MySharedPreference into a Locale and applies it. wrapContext
 * does this through a new configuration context, and applyChange updates the given resources in
 * place. "auto" follows the system's first locale, and any other name is split at an underscore
 * into a language and an optional country. On Android N and later both paths also replace the
 * process-wide default LocaleList, so the choice reaches beyond the one context.
 */
package com.beltetra.matrixcall.global;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtils {

    /** 日志标记 */
    private static final String TAG = "LanguageUtils";
    /** 设置参数：自动切换语言 */
    public static final String AUTO = "auto";
    /** 设置参数：简体中文 */
    public static final String CHINESE_SIMPLE = "zh_CN";
    /** 设置参数：英文 */
    public static final String ENGLISH = "en";

    /** 私有构造方法（工具类无需构造实例） */
    private LanguageUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 根据存储的配置，判断是否已经对应用进行了多语言切换设置
     * @param context 上下文
     * @return {@link Boolean} true：已经设置；false：还未设置过。
     */
    public static boolean isSetValue(Context context) {
        // Compares the configuration's deprecated single locale field with the stored choice.
        // Under "auto" this counts as set whenever the resources already match the system locale.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        return currentLocale.equals(getSetLocale(context));
    }

    /**
     * 根据存储的配置，获取应用设置的语言
     * @param context 上下文
     * @return {@link Locale}
     */
    private static Locale getSetLocale(Context context) {
        // 获取语言区域的字符串名字
        String localeName = MySharedPreference.getLocaleName(context);
        // 根据字符串名字，返回对应的语言区域对象
        Locale locale;
        // Resources.getSystem reflects the device setting, whereas the default locale may already
        // hold the app's choice after LocaleList.setDefault.
        if (localeName.equals(AUTO)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                locale = Locale.getDefault();
            }
        } else {
            // Any part after a second underscore is ignored, so "zh_CN_x" still gives zh and CN.
            String[] temp = localeName.split("_");
            String language = temp[0];
            // 存在语言、国家两个元素（例如：zh_CN）
            if (temp.length > 1) {
                String country = temp[1];
                locale = new Locale(language, country);
            }
            // 只存在语言一个元素（例如：en）
            else {
                locale = new Locale(language);
            }
        }
        return locale;
    }

    /**
     * 根据存储的配置，获取应用设置的语言的上下文
     * @param context 上下文
     * @return {@link Context} 已应用语言设置的上下文
     */
    public static Context wrapContext(Context context) {
        Resources resources = context.getResources();
        Locale locale = getSetLocale(context);
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        // Callers must use the returned context, because resources loaded through it follow the
        // chosen locale.
        context = context.createConfigurationContext(configuration);
        return context;
    }

    /**
     * 根据存储的配置，应用配置中的语言
     * @param context 上下文
     */
    public static void applyChange(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getSetLocale(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        // updateConfiguration changes the given resources directly, so later lookups through them
        // use the locale without needing a new context.
        resources.updateConfiguration(configuration, metrics);
    }

    public static void setSystemDefaultLocale(Locale locale) {
    }
}
