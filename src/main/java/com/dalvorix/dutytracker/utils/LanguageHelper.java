package com.dalvorix.dutytracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The languages the app offers and applying one to a context or to the app's resources.
 */
public class LanguageHelper {

    /** Rows of {code, name}. */
    public static final String[][] LANGUAGES = {{"en", "English"}, {"hi", "Hindi"}};

    public static String getLanguageName(String code) {
        for (String[] l : LANGUAGES) if (l[0].equals(code)) return l[1];
        return LANGUAGES[0][1];
    }

    /** A context whose resources use the given language (for attachBaseContext). */
    public static Context wrap(Context base, String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /** Switches the application's resources to the given language. */
    @SuppressWarnings("deprecation")
    public static void apply(Context context, String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources res = context.getApplicationContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
