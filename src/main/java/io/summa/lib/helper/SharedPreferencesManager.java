package io.summa.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * Every instance reads and writes the same private file named by PREF_SHARED_PREFERENCES_NAME, so
 * values written through one instance are visible through another.
 */
public class SharedPreferencesManager {

    /**
     * Renaming this file name leaves all previously stored values behind, unread.
     */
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

        preferences = context.getSharedPreferences(PREF_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        preferences.edit().apply();
    }

    /**
     * Getters return the given default when the key is absent. Reading a key stored with a
     * different type throws ClassCastException.
     */
    public boolean getBooleanSharedPreference(String splstring, boolean tfalse) {
        return preferences.getBoolean(splstring, tfalse);
    }

    public String getStringSharedPreference(String splstring, @Nullable String dvalue) {
        return preferences.getString(splstring, dvalue);
    }

    public float getFloatSharedPreference(String splstring, float dvalue) {
        return preferences.getFloat(splstring, dvalue);
    }

    public int getIntSharedPreference(String splstring, int dismiss) {
        return preferences.getInt(splstring, dismiss);
    }

    public long getLongSharedPreference(String splstring, long dvalue) {
        return preferences.getLong(splstring, dvalue);
    }

    /**
     * Setters use apply(): the value is visible to later reads at once and written to disk in the
     * background. The overload is chosen by static type, so setSharedPreference(key, 5) stores an
     * int, and a later getLongSharedPreference on that key throws.
     */
    public void setSharedPreference(String splong, boolean pblong) {
        preferences.edit().putBoolean(splong, pblong).apply();
    }

    public void setSharedPreference(String splong, String pblong) {
        preferences.edit().putString(splong, pblong).apply();
    }

    public void setSharedPreference(String splong, float pblong) {
        preferences.edit().putFloat(splong, pblong).apply();
    }

    public void setSharedPreference(String splong, int pblong) {
        preferences.edit().putInt(splong, pblong).apply();
    }

    public void setSharedPreference(String splong, long pblong) {
        preferences.edit().putLong(splong, pblong).apply();
    }
}
