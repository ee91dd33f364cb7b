/*
 * Thin wrappers around SharedPreferences reads and writes. Every put method calls apply, which
 * updates the in-memory values at once and writes to disk in the background. Doubles are kept as
 * the raw 64 bits of the value in a long entry, since SharedPreferences has no double type.
 */
package me.evlerio.hijriwidget;

import android.content.SharedPreferences;

class PrefUtils {

    static float getFloat(SharedPreferences prefs, String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    // Doubles are stored as raw long bits; older values may still be stored as strings.
    static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        try {
            // When the key holds a long, its bits are turned back into the double. When the key is
            // absent, the default's bits round-trip back to the default itself.
            return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
        } catch (Exception e) {
            // getLong throws ClassCastException when the key holds another type, so the value is
            // then read as a string. A string that is not a number makes parseDouble throw
            // NumberFormatException, which is not caught.
            return Double.parseDouble(prefs.getString(key, String.valueOf(defaultValue)));
        }
    }

    static int getInt(SharedPreferences prefs, String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(SharedPreferences prefs, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putFloat(SharedPreferences prefs, String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public static void putDouble(SharedPreferences prefs, String key, double value) {
        // Pairs with getDouble: the value's raw bits are written as a long.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
