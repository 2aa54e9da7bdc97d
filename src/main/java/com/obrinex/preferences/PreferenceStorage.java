/*
 * Static helpers over SharedPreferences files, where mode is the file name passed to
 * getSharedPreferences and flags is its open mode, MODE_PRIVATE unless given. Each typed getter
 * falls back to a default and swallows exceptions, so a missing key, a value stored under another
 * type or a failed open all return that default. Writers use apply, so the in-memory value changes
 * at once and the disk write happens in the background. Change listeners are wrapped and kept in
 * two static collections until removeListener is called.
 */
package com.obrinex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceStorage {

    public static String CROSSPROMO_FS_ENVIRONMENT = "crosspromo_fs_environment";
    public static String DEFAULT_ENVIRONMENT = "default_environment";
    /**
     * Keeps each listener reachable for the app lifetime; SharedPreferences holds its change
     * listeners weakly, so the wrapper lambdas in wrappersByListener would otherwise be collected and stop
     * firing.
     */
    static List<PreferenceStorageListener> sharedPreferencesListeners = new ArrayList<>();
    /*sharedPreferencesListeners are one to maintain readiness of internal callback of
      onPreferenceChange as a strong during lifetime of app*/
    static Map<PreferenceStorageListener, SharedPreferences.OnSharedPreferenceChangeListener> wrappersByListener = new HashMap<>();

    /**
     * Its responsibility of clients to call removeListener when it do not require preference change
     * listener
     */
    public static void addListener(Context context, String mode, PreferenceStorageListener listener) {
        // The wrapper forwards only the changed key to the listener and drops the
        // SharedPreferences instance.
        SharedPreferences prefs = context.getSharedPreferences(mode, Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener wrapper = (sharedPreferences, key) ->
                   listener.onPreferenceChange(key);
        // The map lets removeListener find the exact wrapper to unregister. Adding the same
        // listener twice replaces its map entry, while the list keeps both copies.
        wrappersByListener.put(listener, wrapper);
        prefs.registerOnSharedPreferenceChangeListener(wrapper);
        sharedPreferencesListeners.add(listener);
    }

    public static void removeListener(Context context, String mode, PreferenceStorageListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(mode, Context.MODE_PRIVATE);
        // mode must name the same file used in addListener, since the wrapper is unregistered from
        // that file only; both the map entry and the list entry are dropped.
        prefs.unregisterOnSharedPreferenceChangeListener(wrappersByListener.remove(listener));
        sharedPreferencesListeners.remove(listener);
    }

    //Public methods for Objects starts from here
    public static boolean getBoolean(Context context, String mode, String KEY) {
        // A missing key returns false.
        return getBoolean(context, mode, KEY, false, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String mode, String KEY, boolean defaultValue) {
        return getBoolean(context, mode, KEY, defaultValue, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String mode, String KEY, int flags) {
        return getBoolean(context, mode, KEY, false, flags);
    }

    public static boolean getBoolean(Context context, String mode, String KEY, boolean defaultValue, int flags) {
        // The default is set before the try, so any exception, including a ClassCastException when
        // the key holds another type, yields defaultValue.
        boolean value = defaultValue;
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            value = prefs.getBoolean(KEY, defaultValue);
        } catch (Exception ignored) {

        }
        return value;
    }

    /**
     * An exception reports false, the same as an absent key.
     */
    public static boolean has(Context context, String mode, String KEY, int flags) {
        boolean has = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            has = prefs.contains(KEY);
        } catch (Exception ignored) {

        }
        return has;
    }

    public static void putBoolean(Context context, String mode, String KEY, boolean value) {
        putBoolean(context, mode, KEY, value, Context.MODE_PRIVATE);
    }

    /**
     * Set mode of preference with flags 0, MODE_WORLD_READABLE = 0x0001, MODE_WORLD_WRITABLE = 0x0002 or
     * MODE_MULTI_PROCESS = 0x0004
     */
    public static void putBoolean(Context context, String mode, String KEY, boolean value, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY, value);
        // apply returns before the disk write, but a read straight after already sees the new
        // value in memory.
        editor.apply();
    }

    public static int getInt(Context context, String mode, String KEY) {
        // A missing key returns 0.
        return getInt(context, mode, KEY, 0, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String mode, String KEY, int defaultValue) {
        return getInt(context, mode, KEY, defaultValue, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String mode, String KEY, int defaultValue, int flags) {
        int value = defaultValue;
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            value = prefs.getInt(KEY, defaultValue);
        } catch (Exception ignored) {

        }
        return value;
    }

    public static void putInt(Context context, String mode, String KEY, int value) {
        putInt(context, mode, KEY, value, Context.MODE_PRIVATE);
    }

    /**
     * Set mode of preference with flags 0, MODE_WORLD_READABLE = 0x0001, MODE_WORLD_WRITABLE = 0x0002 or
     * MODE_MULTI_PROCESS = 0x0004
     */
    public static void putInt(Context context, String mode, String KEY, int value, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY, value);
        editor.apply();
    }

    public static long getLong(Context context, String mode, String KEY) {
        return getLong(context, mode, KEY, 0l, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String mode, String KEY, long defaultValue) {
        return getLong(context, mode, KEY, defaultValue, Context.MODE_PRIVATE);
    }

    /**
     * An int fourth argument binds to this flags overload, not to the long defaultValue one. For
     * example, getLong(ctx, mode, KEY, 5) opens the file with flags 5 and defaults to 0, so a
     * default of 5 must be written as 5L.
     */
    public static long getLong(Context context, String mode, String KEY, int flags) {
        return getLong(context, mode, KEY, 0, flags);
    }

    /**
     * Get mode of preference with flags 0, MODE_WORLD_READABLE = 0x0001, MODE_WORLD_WRITABLE = 0x0002 or
     * MODE_MULTI_PROCESS = 0x0004
     */
    public static long getLong(Context context, String mode, String KEY, long defaultValue, int flags) {
        // A type mismatch or failed open is caught below and returns defaultValue.
        long value = defaultValue;
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            value = prefs.getLong(KEY, defaultValue);
        } catch (Exception ignored) {

        }
        return value;
    }

    public static void putLong(Context context, String mode, String KEY, long value) {
        putLong(context, mode, KEY, value, Context.MODE_PRIVATE);
    }

    public static void putLong(Context context, String mode, String KEY, long value, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY, value);
        editor.apply();
    }

    public static String getString(Context context, String mode, String KEY) {
        // A missing key returns an empty string rather than null.
        return getString(context, mode, KEY, "", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String mode, String KEY, String defaultValue) {
        return getString(context, mode, KEY, defaultValue, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String mode, String KEY, int flags) {
        return getString(context, mode, KEY, "", flags);
    }

    /**
     * Get mode of preference with flags 0, MODE_WORLD_READABLE = 0x0001, MODE_WORLD_WRITABLE = 0x0002 or
     * MODE_MULTI_PROCESS = 0x0004
     */
    public static String getString(Context context, String mode, String KEY, String defaultValue, int flags) {
        // As with the other getters, failures fall back to defaultValue.
        String value = defaultValue;
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            value = prefs.getString(KEY, defaultValue);
        } catch (Exception ignored) {
        }
        return value;
    }

    public static void putString(Context context, String mode, String KEY, String value) {
        putString(context, mode, KEY, value, Context.MODE_PRIVATE);
    }

    /**
     * Set mode of preference with flags 0, MODE_WORLD_READABLE = 0x0001, MODE_WORLD_WRITABLE = 0x0002 or
     * MODE_MULTI_PROCESS = 0x0004
     */
    public static void putString(Context context, String mode, String KEY, String value, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY, value);
        editor.apply();
    }

    public static void putMap(Context context, String mode, Map<String, Object> map) {
        putMap(context, mode, map, Context.MODE_PRIVATE);
    }

    public static Map<String, ?> getAllMap(Context context, String mode) {
        // On failure an empty HashMap is returned; otherwise the result is the map from getAll.
        // This method always opens the file with MODE_PRIVATE.
        Map<String, ?> value = new HashMap<>();
        try {
            SharedPreferences prefs = context.getSharedPreferences(mode, Context.MODE_PRIVATE);
            value = prefs.getAll();
        } catch (Exception ignored) {

        }
        return value;
    }

    /**
     * Supported value types: Boolean, Integer, Long, String; other values are skipped.
     */
    public static void putMap(Context context, String mode, Map<String, Object> map, int flags) {
        try {
            // An empty map throws into the catch below, so nothing is written; a null map ends
            // there the same way.
            if (map.size() == 0) {
                throw new IllegalArgumentException("Empty Map!");
            }
            SharedPreferences prefs = context.getSharedPreferences(mode, flags);
            SharedPreferences.Editor editor = prefs.edit();
            // All entries go into one editor and one apply, so they are stored together. Null
            // values fail every instanceof test and are left out.
            for (String key : map.keySet()) {
                Object object = map.get(key);
                if (object instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) object);
                } else if (object instanceof Integer) {
                    editor.putInt(key, (Integer) object);
                } else if (object instanceof Long) {
                    editor.putLong(key, (Long) object);
                } else if (object instanceof String) {
                    editor.putString(key, (String) object);
                }
            }
            // An exception before this line discards the whole batch, since nothing has been
            // applied yet.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static void clear(Context context, String mode) {
        clear(context, mode, Context.MODE_PRIVATE);
    }

    public static void clear(Context context, String mode, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in this one file only.
        editor.clear();
        editor.apply();
    }

    public static void removeKey(Context context, String mode, String KEY) {
        removeKey(context, mode, KEY, Context.MODE_PRIVATE);
    }

    public static void removeKey(Context context, String mode, String KEY, int flags) {
        SharedPreferences prefs = context.getSharedPreferences(mode, flags);
        // An editor is opened only when the key exists, so removing an absent key writes nothing.
        if (prefs.contains(KEY)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY);
            editor.apply();
        }
    }
}
