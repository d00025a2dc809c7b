/*
 * Typed getters and setters over the default shared preferences, keyed by each enum constant's
 * name. The account list and the download patterns are stored as JSON through Gson, built on the
 * String getter and setter. Setters write with apply, so the new value is seen at once in memory
 * and saved to disk in the background.
 */
package fr.lorvazo.kalici.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;

/**
 * Values kept in the default shared preferences, each under the name of its key; the accounts and
 * the download patterns are kept as JSON.
 */
public class SharedPreferencesUtils {

    /**
     * Stored keys are the constants' names, so renaming a constant loses its stored value, while
     * the constants' order does not matter.
     */
    public enum PreferencesKey {
        NB_LAUNCH,
        DL_SORT_ID,
        IS_REVERSE_DL_SORT,
        USE_PATTERN,
        show_download_local,
        DL_TUTO_IS_READ,
        LAUNCH_APP_AFTER_ADDED_TORRENT,
        FEED_ITEM_DISMISS_TUTO,
        LAST_DOWNLOAD_ADDED,
        $_$,
        ACCOUNTS,
        DOWNLOAD_PATTERN
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored as another type is read, so
     * each key must always be used with the same type.
     */
    public static int get(Context context, PreferencesKey key, int defValue) {
        return getPrefs(context).getInt(key.name(), defValue);
    }

    public static boolean get(Context context, PreferencesKey key, boolean defValue) {
        return getPrefs(context).getBoolean(key.name(), defValue);
    }

    /**
     * Callers must pass a long default such as 0L; a plain 0 resolves to the int overload and
     * reads the key as an int.
     */
    public static long get(Context context, PreferencesKey key, long defValue) {
        return getPrefs(context).getLong(key.name(), defValue);
    }

    public static String get(Context context, PreferencesKey key, String defValue) {
        return getPrefs(context).getString(key.name(), defValue);
    }

    public static void set(Context context, PreferencesKey key, int value) {
        // apply returns before the disk write, and reads made right after still see the new value.
        getPrefs(context).edit().putInt(key.name(), value).apply();
    }

    public static void set(Context context, PreferencesKey key, boolean value) {
        getPrefs(context).edit().putBoolean(key.name(), value).apply();
    }

    public static void set(Context context, PreferencesKey key, long value) {
        getPrefs(context).edit().putLong(key.name(), value).apply();
    }

    /**
     * A null value removes the key.
     */
    public static void set(Context context, PreferencesKey key, String value) {
        getPrefs(context).edit().putString(key.name(), value).apply();
    }

    /**
     * Replaces the whole stored account set in a single write.
     */
    public static void set(Context context, FbxAccounts accounts) {
        set(context, PreferencesKey.ACCOUNTS, new Gson().toJson(accounts));
    }

    /**
     * Null when no account was ever saved.
     */
    public static FbxAccounts getAccount(Context context) {
        String json = get(context, PreferencesKey.ACCOUNTS, null);
        // Fields of FbxAccounts are filled by name from the stored JSON.
        return json != null ? new Gson().fromJson(json, FbxAccounts.class) : null;
    }

    public static void set(Context context, KaliciPattern pattern) {
        set(context, PreferencesKey.DOWNLOAD_PATTERN, new Gson().toJson(pattern));
    }

    /**
     * Null when no pattern was ever saved. Building the object saves the default patterns, so the
     * parsed ones are saved again.
     */
    public static KaliciPattern getDownloadPattern(Context context) {
        String json = get(context, PreferencesKey.DOWNLOAD_PATTERN, null);
        if (json == null) {
            return null;
        }
        KaliciPattern pattern = new Gson().fromJson(json, KaliciPattern.class);
        set(context, pattern);
        return pattern;
    }
}
