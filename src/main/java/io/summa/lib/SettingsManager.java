package io.summa.lib;

import android.content.Context;

import io.summa.lib.helper.ClearCacheHelper;
import io.summa.lib.model.SettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the settings screen list and reads or writes boolean preferences through the Api shared
 * preferences.
 */
public class SettingsManager {
    /**
     * Null until setUpSettingsList runs, so getSettingsList returns null before then.
     */
    private static List<SettingsItem> settingsItems;

    /**
     * Replaces the list on every call instead of appending. Order of adds is display order: each
     * type 0 item has no preference key and is followed by its keyed items.
     */
    public static void setUpSettingsList(Context context) {
        settingsItems = new ArrayList<SettingsItem>();
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notifications),
                0)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_outgoing_messages_sound),
                1, "io.summa.lib.pref_outgoing_messages_sound")
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notification_sound),
                1, "io.summa.lib.pref_notification_sound")
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_notification_vibration),
                1, "io.summa.lib.pref_notification_vibration")
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_general),
                0)
        );
        settingsItems.add(new SettingsItem(
                context.getResources().getString(R.string.settings_clear_cache_title),
                context.getResources().getString(R.string.settings_clear_cache_subtitle),
                2, "io.summa.lib.pref_clear_cache")
        );
    }

    public static List<SettingsItem> getSettingsList() {
        return settingsItems;
    }

    /* Shared preferences settings get */
    public static boolean isVibrationEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference("io.summa.lib.pref_notification_vibration", true);
    }

    public static boolean isSoundEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference("io.summa.lib.pref_notification_sound", true);
    }
    public static boolean isNotificationEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference("io.summa.lib.pref_popup_notification", true);
    }
    public static boolean isOutgoingMessageSoundEnabled() {
        return Api.getSharedPreferences().getBooleanSharedPreference("io.summa.lib.pref_outgoing_messages_sound", false);
    }

    /* Shared preferences settings set */
    public static void setBooleanSharedPreference(String preference, boolean value) {
        Api.getSharedPreferences().setSharedPreference(preference, value);
    }

    /* Shared preferences get */
    public static boolean getBooleanSharedPreference(String preference) {
        // Only these four keys are accepted; any other key, including the clear-cache key from the
        // list, throws. A null key throws NullPointerException from the string switch. Each case
        // gives the default used when nothing is stored.
        switch (preference) {
            case "io.summa.lib.pref_notification_vibration":
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case "io.summa.lib.pref_notification_sound":
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case "io.summa.lib.pref_popup_notification":
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, true);
            case "io.summa.lib.pref_outgoing_messages_sound":
                return Api.getSharedPreferences().getBooleanSharedPreference(preference, false);
            default:
                throw new RuntimeException("Settings manager unsupported preference type, crashing now");
        }
    }

    /* Setting cache action */
    public static void settingClearCache() {
        // Uses the Api context, not the one passed to setUpSettingsList.
        ClearCacheHelper.deleteCache(Api.getContext());
    }
}
