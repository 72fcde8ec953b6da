/*
 * Chooses and applies the app's UI language. A language key such as "en" or "zh_TW" is looked up
 * in a table of locales that getAllLanguages narrows by the qc_is_tw_special_edition string: "2"
 * keeps only the two Chinese keys and "1" keeps only zh_TW. getAppLanguage takes the key from the
 * saved qc_language_change preference or, failing that, from the system locale.
 * getLocaleByLanguage turns a key into a Locale, and attachBaseContext applies it.
 * getCurAppLanguage maps the saved key to the hyphenated tag used in URLs.
 */
package com.privirix.qcsdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class AppLanguageUtils {

    /**
     * 提供url参数的语言标识,url用"-"和国家名连着,如en-us
     * 语言字符用"_"和国家名连着,如en_US
     */
    public static HashMap<String, String> mAllUrlLanguages = new HashMap<String, String>(8) {{//所有支持的语言
        // Keys are the same as in mAllLanguages, and the values are lowercase hyphenated tags.
        put("en", "en-us");
        put("zh_CN", "zh-cn");
        put("zh_TW", "zh-tw");
        put("ja", "ja-jp");
        put("th", "th-th");
        put("id", "id-id");
    }};

    public static HashMap<String, Locale> mAllLanguages = new HashMap<String, Locale>(8) {{//所有支持的语言
        // Locale.ENGLISH carries no country, while JAPAN and the Chinese constants do. The generic
        // matches below compare only getLanguage, so any English region matches "en".
        put("en", Locale.ENGLISH);
        put("zh_CN", Locale.SIMPLIFIED_CHINESE);
        put("zh_TW", Locale.TRADITIONAL_CHINESE);
        put("ja", Locale.JAPAN);
        // Built from language and country because Locale has no constants for Thai or Indonesian.
        put("th", new Locale("th", "TH"));
        put("id", new Locale("id", "ID"));
    }};

    /**
     * SIMPLIFIED_CHINESE = "zh_CN",简体中文
     * TRADITIONAL_CHINESE = "zh_TW",繁体中文
     */
    public static HashMap<String, Locale> mCHINESELanguages = new HashMap<String, Locale>(8) {{//中文版支持的语言
        // getAllLanguages returns this table when the edition flag is "2".
        put("zh_CN", Locale.SIMPLIFIED_CHINESE);
        put("zh_TW", Locale.TRADITIONAL_CHINESE);
    }};

    public static HashMap<String, Locale> mTWLanguages = new HashMap<String, Locale>(8) {{//台湾版支持的语言
        // getAllLanguages returns this table when the edition flag is "1".
        put("zh_TW", Locale.TRADITIONAL_CHINESE);
    }};

    /**
     * 根据语言生成对应的Context, 低版本直接修改app语种
     */
    public static Context attachBaseContext(Context context, String language) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N on, the chosen locale goes into a new Context built from the
                // configuration, which the caller must use as its base context.
                return updateResources(context, language);
            } else {
                // Before N, the application resources are updated in place and the given context
                // is returned as is.
                changeAppLanguage(context, language);
                return context;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception falls back to the unchanged context.
        return context;
    }

    /**
     * 更改app语种
     */
    public static void changeAppLanguage(Context context, String language) {

        try {
            // Falls back to the given context when it has no application context.
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Resources resources = applicationContext.getResources();
            Configuration configuration = resources.getConfiguration();

            Locale locale = getLocaleByLanguage(language);
            // setLocale exists from API 17 on; older versions assign the public locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            // Pushes the change into the application Resources. Any exception is swallowed without
            // logging.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    /**
     * @return 获取所有的语言
     */
    public static HashMap<String, Locale> getAllLanguages() {
        // Any flag value other than "1" or "2", null included, gives the full table.
        String isTwSE = ActivityUtil.getString(ActivityUtil.getAppContext(), "qc_is_tw_special_edition");
        if ("2".equals(isTwSE)) {
            return mCHINESELanguages;
        } else if ("1".equals(isTwSE)) {
            return mTWLanguages;
        }
        return mAllLanguages;
    }

    /**
     * 获取app语种
     */
    public static String getAppLanguage(Context context) {
        String isTwSE = ActivityUtil.getString(context, "qc_is_tw_special_edition");
        // Edition "1" forces zh_TW before any preference is read.
        if ("1".equals(isTwSE)) {
            return "zh_TW";
        }

        try {
            // 读取用户设置的语言
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String saveLangSetting = pref.getString("qc_language_change", "");

            // An empty saved value means no language was picked, so the system locale decides.
            if (TextUtils.isEmpty(saveLangSetting)) {

                Locale locale = Locale.getDefault();
                // The Chinese and Indonesian branches depend only on the system locale, not on
                // key, so they act on the first iteration. Only the last check below uses the key.
                // "in" is the older ISO code that Locale reports for Indonesian.
                for (String key : getAllLanguages().keySet()) {
                    if (getAllLanguages().get(key) == null) {
                        continue;
                    }

                    String localeLanguage = locale.getLanguage();
                    String localeCountry = locale.getCountry();

                    if (localeLanguage.equals("zh") && localeCountry.equals("CN")) {
                        saveLangSetting = "zh_CN";
                        break;
                    } else if (localeLanguage.equals("zh") && (localeCountry.equals("TW")
                            || localeCountry.equals("HK")
                            || localeCountry.equals("MO")
                            || localeCountry.equals("SG"))) {
                        saveLangSetting = "zh_TW";
                        break;
                    } else if (localeLanguage.equals("in") && localeCountry.equals("ID")) {
                        saveLangSetting = isSupportLanguage("id") ? "id" : "";
                        // continue skips the generic match on every iteration, so for in_ID the
                        // loop ends with "id", or with "" in editions that lack it, which later
                        // falls to the default.
                        continue;
                    }

                    // Matches on language only and stores the bare code, e.g. system ja_JP matches
                    // the JAPAN entry and gives "ja". In the Chinese-only editions, en_US matches
                    // nothing and stays empty.
                    if (TextUtils.equals(getAllLanguages().get(key).getLanguage(), locale.getLanguage())) {
                        saveLangSetting = locale.getLanguage();
                        break;
                    }

                }
            }

            if (TextUtils.isEmpty(saveLangSetting)) {
                // An unmatched locale falls back to zh_TW in either special edition, otherwise to
                // en.
                saveLangSetting = getDefaultLanguage();
            }

            return saveLangSetting;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getDefaultLanguage();
    }

    public static String getCurAppLanguage() {
        String isTwSE = ActivityUtil.getString(ActivityUtil.getAppContext(), "qc_is_tw_special_edition");
        // Edition "1" always reports zh-tw, without reading the preference.
        if ("1".equals(isTwSE)) {
            return "zh-tw";
        }
        String returnLan = "en-us";
        // In edition "2", a saved "en" or any key not mapped below yields zh-tw instead of en-us.
        if ("2".equals(isTwSE)) {
            returnLan = "zh-tw";
        }

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ActivityUtil.getAppContext());
            String saveLangSetting = pref.getString("qc_language_change", "");
            if (TextUtils.isEmpty(saveLangSetting)) {
                // With no saved choice, the tag comes from ActivityUtil.getServerPreferLang
                // instead of the system locale.
                return ActivityUtil.getServerPreferLang();
            }

            // Maps keys to the same tags as mAllUrlLanguages; "en" and unknown keys keep the
            // default set above.
            if ("zh_CN".equals(saveLangSetting)) {
                returnLan = "zh-cn";
            } else if ("zh_TW".equals(saveLangSetting)) {
                returnLan = "zh-tw";
            } else if ("ja".equals(saveLangSetting)) {
                returnLan = "ja-jp";
            } else if ("th".equals(saveLangSetting)) {
                returnLan = "th-th";
            } else if ("id".equals(saveLangSetting)) {
                returnLan = "id-id";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnLan;
    }

    /**
     * @return 获取默认语言
     */
    public static String getDefaultLanguage() {
        String isTwSE = ActivityUtil.getString(ActivityUtil.getAppContext(), "qc_is_tw_special_edition");
        // Both special editions default to Traditional Chinese, and all others to English.
        if ("2".equals(isTwSE) || "1".equals(isTwSE)) {
            return "zh_TW";
        }
        return "en";
    }

    /**
     * @return 获取默认语言
     */
    public static Locale getDefaultLocale() {
        String isTwSE = ActivityUtil.getString(ActivityUtil.getAppContext(), "qc_is_tw_special_edition");
        if ("2".equals(isTwSE) || "1".equals(isTwSE)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.ENGLISH;
    }

    /**
     * @return 根据系统语言获取支持的语言, 不支持时取默认语言
     */
    public static String getSystemSupportLanguage(){
        Locale locale = Locale.getDefault();
        String localeLanguage = locale.getLanguage();
        String localeCountry = locale.getCountry();

        // Chinese and in_ID system locales are swapped for the table's entry. That entry is null
        // when the current edition lacks the key.
        if (localeLanguage.equals("zh") && localeCountry.equals("CN")) {
            locale = getAllLanguages().get("zh_CN");
        } else if (localeLanguage.equals("zh") && (localeCountry.equals("TW")
                || localeCountry.equals("HK")
                || localeCountry.equals("MO")
                || localeCountry.equals("SG"))) {
            locale = getAllLanguages().get("zh_TW");
        } else if (localeLanguage.equals("in") && localeCountry.equals("ID")) {
            locale = getAllLanguages().get("id");
        }

        // locale is null only when such a swap found no entry, and then the edition default is
        // returned.
        if (locale != null) {

            for (String key : getAllLanguages().keySet()) {
                if (getAllLanguages().get(key) == null) {
                    continue;
                }

                if (getAllLanguages().get(key).equals(locale) || TextUtils.equals(key, locale.getLanguage())) {
                    // Returns the table's key: zh_CN and zh_TW by their exact locale, others by
                    // the language code, e.g. system en_GB gives "en".
                    return key;
                }
            }
        }
        return AppLanguageUtils.getDefaultLanguage();
    }

    /**
     * @param language 语言
     * @return 获取语言对应的Locale, 不支持时先判断系统locale, 然后取默认语言
     */
    public static Locale getLocaleByLanguage(String language) {
        // Supported keys map straight to their table Locale. Any other key, null or a bare "zh"
        // included, falls through to the system locale.
        if (isSupportLanguage(language)) {
            return getAllLanguages().get(language);
        }


        Locale locale = Locale.getDefault();

        String localeLanguage = locale.getLanguage();
        String localeCountry = locale.getCountry();

        // Each special-case branch returns only when the current table has the key; otherwise
        // control moves on to the generic loop.
        if (localeLanguage.equals("zh") && localeCountry.equals("CN")) {
            Locale tempLocale = getAllLanguages().get("zh_CN");
            if (tempLocale != null) {
                return tempLocale;
            }
        } else if (localeLanguage.equals("zh") && (localeCountry.equals("TW")
                || localeCountry.equals("HK")
                || localeCountry.equals("MO")
                || localeCountry.equals("SG"))) {
            Locale tempLocale = getAllLanguages().get("zh_TW");
            if (tempLocale != null) {
                return tempLocale;
            }
        } else if (localeLanguage.equals("in") && localeCountry.equals("ID")) {
            Locale tempLocale = getAllLanguages().get("id");
            if (tempLocale != null) {
                return tempLocale;
            }
        }

        for (String key : getAllLanguages().keySet()) {
            if (getAllLanguages().get(key) == null) {
                continue;
            }

            // Returns the system locale itself, region included, e.g. en_GB stays en_GB rather
            // than becoming Locale.ENGLISH.
            if (TextUtils.equals(getAllLanguages().get(key).getLanguage(), locale.getLanguage())) {
                return locale;
            }
        }
        // No match in the table gives the edition's default Locale.
        return getDefaultLocale();
    }

    /**
     * 获取支持语言
     */
    public static String getSupportLanguage(String language) {
        // 语言字符和目前系统支持的相同
        if (AppLanguageUtils.isSupportLanguage(language)) {
            return language;
        }

        // An unsupported key is replaced by the edition default, e.g. "en" in edition "1" becomes
        // "zh_TW".
        return getDefaultLanguage();
    }

    /**
     * 是否支持该语言
     */
    private static boolean isSupportLanguage(String language) {
        // The lookup is exact and case-sensitive, so "zh_cn" or "en_US" are not supported keys.
        return getAllLanguages().containsKey(language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources resources = applicationContext.getResources();

        Locale locale = getLocaleByLanguage(language);
        Configuration configuration = resources.getConfiguration();

        configuration.setLocale(locale);
        // The locale list holds this one locale only.
        configuration.setLocales(new LocaleList(locale));

        // Only the returned Context carries the new configuration; the Context passed in keeps its
        // own.
        return context.createConfigurationContext(configuration);
    }
}
