/*
 * Wraps a single private SharedPreferences file with static getters and setters; every write uses
 * apply. clearPreserving wipes the file but restores the saved username and remember-me flag, and
 * putAll bulk-writes a map's String and Boolean entries. Missing keys read as "" for strings, as
 * true from getBoolean and as false from getBooleanOrFalse.
 */
package com.example.tyler.HomeLink.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class Prefs {

    private static final String PREFS_NAME = "com.example.user.HomeLink";
    public static final String USERNAME = "USERNAME";
    public static final String RememberMe = "RememberMe";

    public static String getString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Both values are read before the clear; if RememberMe was never stored, getBoolean's default
     * of true means it is written back as true.
     */
    public static void clearPreserving(Context context) {
        String username = getString(context, USERNAME);
        boolean rememberMe = getBoolean(context, RememberMe);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        putString(context, USERNAME, username);
        putBoolean(context, RememberMe, rememberMe);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putAll(Context context, Map<String, Object> data) {
        // Adds isFirst to the caller's map itself, so an unmodifiable map makes this put throw.
        data.put("isFirst", true);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Only String and Boolean values are written; entries of any other type are skipped
            // without error.
            if (entry.getValue() instanceof String)
                editor.putString(entry.getKey(), entry.getValue().toString());

            if (entry.getValue() instanceof Boolean)
                editor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue().toString()));
        }
        editor.apply();
    }

    public static Boolean getBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, true);
    }

    public static boolean getBooleanOrFalse(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
