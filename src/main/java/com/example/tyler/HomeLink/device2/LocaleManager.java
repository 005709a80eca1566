/*
 * Applies the language stored as an index under "Language" in the "CommonPrefs" preferences. The
 * index picks a SUPPORTED_LOCALES entry, which is written into the resources configuration and
 * made the JVM default. The Activity overload falls back to the system language when nothing is
 * stored; the Context overload falls back to index 0.
 */
package com.example.tyler.HomeLink.device2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleManager
{

    /**
     * Stored indexes point into this list, so its order is part of saved settings: 0 English, 1
     * zh-HK, 2 German, 3 Japanese.
     */
    public static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(Locale.ENGLISH, new Locale("zh", "hk"), Locale.GERMAN, Locale.JAPANESE);

    public static Locale applyLocale(Activity activity) {
        SharedPreferences mPrefs = activity.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        int mLocaleIndex = mPrefs.getInt("Language", -1);
        if (mLocaleIndex < 0) {
            String lang = Locale.getDefault().getLanguage();
            // Starts at English, and the loop keeps the last language match. For example, a German
            // system gives 2, while an unlisted language stays at 0. Any Chinese system language
            // matches index 1, because only "zh" is compared.
            mLocaleIndex = 0;
            for (int i = 0; i < SUPPORTED_LOCALES.size(); i++) {
                if (lang.equalsIgnoreCase(SUPPORTED_LOCALES.get(i).getLanguage())) {
                    mLocaleIndex = i;
                }
            }
        }
        // A stored index outside 0 to 3 throws IndexOutOfBoundsException here and in the Context
        // overload.
        Locale mLocale = SUPPORTED_LOCALES.get(mLocaleIndex);
        Configuration mConfiguration = activity.getResources().getConfiguration();
        mConfiguration.locale = mLocale;
        activity.getResources().updateConfiguration(mConfiguration, activity.getResources().getDisplayMetrics());
        Locale.setDefault(mLocale);
        return mLocale;
    }

    public static Locale applyLocale(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        int mLocaleIndex = mPrefs.getInt("Language", 0);
        Locale mLocale = SUPPORTED_LOCALES.get(mLocaleIndex);
        Configuration mConfiguration = context.getResources().getConfiguration();
        mConfiguration.locale = mLocale;
        context.getResources().updateConfiguration(mConfiguration, context.getResources().getDisplayMetrics());
        Locale.setDefault(mLocale);
        return mLocale;
    }
}
