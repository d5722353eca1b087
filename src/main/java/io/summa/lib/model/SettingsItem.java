/*
 * Describes one row of a settings list: a title, an optional subtitle, a row kind from the TYPE_
 * constants and an optional preference key.
 */
package io.summa.lib.model;

public class SettingsItem {
    /**
     * itemType is not checked against these three values; any int is stored as given.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_CHECKBOX = 1;
    public static final int TYPE_REGULAR = 2;

    private String title;
    private String subtitle;
    private int itemType;
    private String pref;

    public SettingsItem(String title, int itemType) {
        this.title = title;
        this.itemType = itemType;
    }

    /**
     * The argument types pick the overload: a String in third place is the pref, so ("Sound",
     * TYPE_CHECKBOX, "sound_on") leaves subtitle null.
     */
    public SettingsItem(String title, int itemType, String pref) {
        this(title, itemType);
        this.pref = pref;
    }

    /**
     * Here the second argument is the subtitle and pref stays null; the four-argument form chains
     * through this one and then sets pref.
     */
    public SettingsItem(String title, String subtitle, int itemType) {
        this(title, itemType);
        this.subtitle = subtitle;
    }

    public SettingsItem(String title, String subtitle, int itemType, String pref) {
        this(title, subtitle, itemType);
        this.pref = pref;
    }

    public String getTitle() {
        return title;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int mItemType) {
        this.itemType = mItemType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String mSubtitle) {
        this.subtitle = mSubtitle;
    }

    public String getPref() {
        return pref;
    }

    public void setPref(String mPref) {
        this.pref = mPref;
    }
}
