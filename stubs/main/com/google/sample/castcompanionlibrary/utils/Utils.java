package com.google.sample.castcompanionlibrary.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Replacement of the Cast Companion Library's Utils (the library is not served): the member that
 * this project calls.
 */
public class Utils {
    public static void saveFloatToPreference(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }
}
