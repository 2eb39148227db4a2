/*
 * Static facade over the default SharedPreferences. init must run before any other call, since
 * every accessor uses the static prefs field. init runs once: it loads the store, creates the
 * listener list, runs migration against the previously stored version code, then records the
 * current one. Doubles are stored as raw long bits and string lists as one string joined with the
 * § character. Writes use apply, so they return before the data reaches disk.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.DisplayUtil;

/**
 * Helper encapsulating the underlying preferences.
 *
 */
public abstract class Preferences   {

    private static SharedPreferences prefs;
    /**
     * Keeps strong references to registered listeners, since SharedPreferences itself holds them
     * only weakly.
     */
    private static List<SharedPreferences.OnSharedPreferenceChangeListener> listeners;

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        // Duplicates are ignored, so a single unregister call fully removes a listener.
        if (! listeners.contains(listener)) {
            listeners.add(listener);
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }

     }

    private static void migrateLegacyPrefs() {

        // A missing version code defaults to Integer.MAX_VALUE, so fresh installs skip migration;
        // only a stored code below 280 sets upgrade_projects.
        if (getInt("app_version_code",  Integer.MAX_VALUE) < 280) {
            putBoolean("upgrade_projects", true);
        }

    }

    public static void remove(String pref) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(pref);
        editor.apply();
    }

    public static void init(Context context) {

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            listeners = new ArrayList<>();
            // Must run before putInt overwrites app_version_code, or migration would compare
            // against the current version.
            migrateLegacyPrefs();
            putInt("app_version_code", DisplayUtil.getVersionCode(context));
        }

    }

    public static double getDouble(String key, double defaultValue) {
        // The default goes through the same long-bit encoding, so a missing key decodes back to
        // defaultValue exactly.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits((defaultValue))));
    }

    public static float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public static String getString(String key) {
        return prefs.getString(key, null);
    }

    public static String getStringWithDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static List<String> getStringList(String key, List<String> defaultValue) {

        String joined = prefs.getString(key, null);

        // An absent key returns defaultValue unchanged, while a stored empty string returns a new
        // empty list.
        if (joined != null) {
            return splitList(joined);
        }

        return defaultValue;
    }


    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private static String joinList(List<String> traits) {

        StringBuilder sb = new StringBuilder();
        String sep = "";

        for (String trait : traits) {
            sb.append(sep);
            sb.append(trait);
            // The separator goes before every element but the first. Example: [a, b] becomes a§b,
            // and an element that itself contains § splits into extra items on read.
            sep = "§";
        }

        return sb.toString();

    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        listeners.remove(listener);
        prefs.unregisterOnSharedPreferenceChangeListener(listener);

    }

    public static void putDouble(String key, double value) {
        SharedPreferences.Editor editor = prefs.edit();
        // getDouble decodes with longBitsToDouble, so the stored bit pattern reads back as the
        // same double.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putStringList(String key, List<String> val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, joinList(val));
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static List<String> splitList(String val) {
        // Splitting an empty string would yield one empty element, so this case returns an empty
        // list to match joinList of an empty list.
        if (val.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(val.split("§")));
    }

}
