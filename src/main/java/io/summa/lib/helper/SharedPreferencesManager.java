/*
 * Gives typed access to a single app-private SharedPreferences file named by
 * PREF_SHARED_PREFERENCES_NAME. Each getter returns the caller's default when the key is absent.
 * Each setter writes one key through apply(), which updates memory at once and saves to disk in
 * the background. The other PREF_ constants are keys inside that file, not file names.
 */
package io.summa.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

public class SharedPreferencesManager {

    public static final String PREF_SHARED_PREFERENCES_NAME = "io.summa.lib.preferences";
    public static final String PREF_CLEAR_CACHE             = "io.summa.lib.pref_clear_cache";
    public static final String PREF_POPUP_NOTIFICATION      = "io.summa.lib.pref_popup_notification";
    public static final String PREF_NOTIFICATION_SOUND      = "io.summa.lib.pref_notification_sound";
    public static final String PREF_OUTGOING_MESSAGES_SOUND = "io.summa.lib.pref_outgoing_messages_sound";
    public static final String PREF_NOTIFICATION_VIBRATION  = "io.summa.lib.pref_notification_vibration";
    public static final String PREF_DISCLAIMER              = "io.summa.lib.disclaimer_accepted";

    private Context context;
    private SharedPreferences preferences;

    public SharedPreferencesManager(Context context) {
        this.context = context;

        // MODE_PRIVATE limits access to the file to this app.
        preferences = context.getSharedPreferences(PREF_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        preferences.edit().apply();
    }

    /**
     * Reading a key stored with another type throws ClassCastException, so each key must be read
     * with the getter that matches how it was written.
     */
    public boolean getBooleanSharedPreference(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getStringSharedPreference(String key, @Nullable String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public float getFloatSharedPreference(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public int getIntSharedPreference(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLongSharedPreference(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * The overload is chosen by the value's static type: 5 goes to the int setter and 5L to the
     * long one, and each must then be read back with getIntSharedPreference or
     * getLongSharedPreference respectively.
     */
    public void setSharedPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setSharedPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setSharedPreference(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void setSharedPreference(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setSharedPreference(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
