/*
 * Builds the ordered rows of a settings screen and reads and writes the boolean preferences behind
 * them through Api's shared preferences. The rows are section titles, checkboxes tied to
 * preference keys, and a clear-cache row. setUpSettingsList must run before getSettingsList, which
 * otherwise returns null. Vibration, sound and popup notifications default to true when unset, and
 * outgoing message sound defaults to false, in both the is...Enabled getters and
 * getBooleanSharedPreference.
 */
package io.summa.lib;

import android.content.Context;

import io.summa.lib.helper.ClearCacheHelper;
import io.summa.lib.helper.SharedPreferencesManager;
import io.summa.lib.model.SettingsItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager {
    /**
     * Static and shared by all callers; each setUpSettingsList call replaces it with a new list.
     */
    private static List<SettingsItem> settingsItems;

    /**
     * The order of the adds is the display order: title, three checkboxes, title, clear-cache row.
     * Strings are resolved from the given context's resources at call time, so text in another
     * locale needs another call.
     */
    public static void setUpSettingsList(Context context) {
        settingsItems = new ArrayList<SettingsItem>();
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notifications),
                SettingsItem.TYPE_TITLE)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_outgoing_messages_sound),
                SettingsItem.TYPE_CHECKBOX, SharedPreferencesManager.PREF_OUTGOING_MESSAGES_SOUND)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notification_sound),
                SettingsItem.TYPE_CHECKBOX, SharedPreferencesManager.PREF_NOTIFICATION_SOUND)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notification_vibration),
                SettingsItem.TYPE_CHECKBOX, SharedPreferencesManager.PREF_NOTIFICATION_VIBRATION)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_general),
                SettingsItem.TYPE_TITLE)
        );
        // The only row with a subtitle; its key is not one that getBooleanSharedPreference
        // accepts.
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_clear_cache_title),
                context.getResources().getString(R.string.settings_clear_cache_subtitle),
                SettingsItem.TYPE_REGULAR, SharedPreferencesManager.PREF_CLEAR_CACHE)
        );
    }

    public static List<SettingsItem> getSettingsList() {
        // Returns the stored list itself, so a caller's changes are seen by later callers.
        return settingsItems;
    }

    /* Shared preferences settings get */
    public static boolean isVibrationEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference(SharedPreferencesManager.PREF_NOTIFICATION_VIBRATION, true);
    }

    public static boolean isSoundEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference(SharedPreferencesManager.PREF_NOTIFICATION_SOUND, true);
    }
    public static boolean isNotificationEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference(SharedPreferencesManager.PREF_POPUP_NOTIFICATION, true);
    }
    public static boolean isOutgoingMessageSoundEnabled() {
        // Unlike the other three getters, this one defaults to false, so outgoing sound stays off
        // until it is set.
        return Api.getSharedPreferences().getBooleanSharedPreference(SharedPreferencesManager.PREF_OUTGOING_MESSAGES_SOUND, false);
    }

    /* Shared preferences settings set */
    public static void setBooleanSharedPreference(String preference, boolean value) {
        // Any key is written without a check, unlike the getter below, which throws for keys it
        // does not list.
        Api.getSharedPreferences().setSharedPreference(preference, value);
    }

    /* Shared preferences get */
    public static boolean getBooleanSharedPreference(String preference) {
        // A switch on a String throws NullPointerException for a null preference.
        switch (preference) {
            case SharedPreferencesManager.PREF_NOTIFICATION_VIBRATION:
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case SharedPreferencesManager.PREF_NOTIFICATION_SOUND:
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case SharedPreferencesManager.PREF_POPUP_NOTIFICATION:
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case SharedPreferencesManager.PREF_OUTGOING_MESSAGES_SOUND:
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, false);
            default:
                // Any other key, for example PREF_CLEAR_CACHE, ends here with an unchecked
                // exception.
                throw new RuntimeException("Settings manager unsupported preference type, crashing now");
        }
    }

    /* Setting cache action */
    public static void settingClearCache() {
        // Uses the context held by Api rather than one passed in by the caller.
        ClearCacheHelper.deleteCache(Api.getContext());
    }
}
