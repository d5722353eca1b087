/*
 * Holds one user's profile and settings as read from JSON through Gson, where each annotated field
 * is bound to the JSON key in its @SerializedName. Identity rests on uid alone: equals and
 * hashCode compare and return only that number, so two records with the same uid count as one in
 * sets and maps. setNewData refreshes an existing instance in place from a freshly parsed one,
 * copying every annotated field but not presenceObject, which is attached separately through its
 * own setter. toString prints every serialized field for logging.
 */
package io.summa.lib.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.summa.lib.model.realm.Presence;

public class UserData
{

	/**
	 * Like every int field here, this stays 0 when the JSON lacks its key, because Gson leaves
	 * fields it does not find at their default value.
	 */
	@Expose
	@SerializedName("type") private int type;

	@Expose
	@SerializedName("middle_name") private String middleName;

	@Expose
	@SerializedName("email") private String email;

	@Expose
	@SerializedName("parent") private String parent;

	@Expose
	@SerializedName("payment") private String payment;

	@Expose
	@SerializedName("sip_phone") private String sipPhone;

	/**
	 * The key has two leading underscores and is separate from "user_agent_version" below; both
	 * are kept and copied independently.
	 */
	@Expose
	@SerializedName("__useragent_version") private String publicUserAgentVersion;

	@Expose
	@SerializedName("__uservideocall_fms") private String publicUserVideoCallFMS;

	@Expose
	@SerializedName("user_agent") private String userAgent;

	@Expose
	@SerializedName("user_agent_version") private String userAgentVersion;

	@Expose
	@SerializedName("user_browser") private String userBrowser;

	@Expose
	@SerializedName("user_make") private String userMake;

	@Expose
	@SerializedName("user_os") private String userOS;

	@Expose
	@SerializedName("user_videocall_fms") private String userVideoCallFMS;

	/**
	 * The keys from here through "_wizard_not_on_login" start with one underscore, so the JSON
	 * names must match that prefix exactly or the fields stay at 0 or null.
	 */
	@Expose
	@SerializedName("_notify_conversation") private int notifyConversation;

	@Expose
	@SerializedName("_roster_tab") private int rosterTab;

	@Expose
	@SerializedName("_roster_tab_blink") private int rosterTabBlink;

	@Expose
	@SerializedName("_roster_tab_sound") private int rosterTabSound;

	@Expose
	@SerializedName("_sound_dialog") private int soundDialog;

	@Expose
	@SerializedName("_sound_message") private int soundMessage;

	@Expose
	@SerializedName("_sound_notification") private int soundNotification;

	@Expose
	@SerializedName("_sound_volume") private int soundVolume;

	@Expose
	@SerializedName("_last_custom") private String lastCustom;

	@Expose
	@SerializedName("_last_status") private String lastStatus;

	@Expose
	@SerializedName("_audiovideo_calls") private String audioVideoCalls;

	@Expose
	@SerializedName("_wizard_not_on_login") private String wizardNotOnLogin;

	@Expose
	@SerializedName("presence") private String presence;

	/**
	 * Unlike the other keys, this one is camelCase, so a snake_case "presence_message" in the JSON
	 * would not bind to it.
	 */
	@Expose
	@SerializedName("presenceMessage") private String presenceMessage;

    private Presence presenceObject;

	/**
	 * The only field used by equals and hashCode; if the JSON has no "uid" key it stays 0, and
	 * every such record then equals every other one.
	 */
	@Expose
	@SerializedName("uid") private int uid;

	@Expose
	@SerializedName("first_name") private String firstName;

	@Expose
	@SerializedName("last_name") private String lastName;

	@Expose
	@SerializedName("image") private String image;

	@Expose
	@SerializedName("hostname") private String hostname;

	@Expose
	@SerializedName("company") private String company;

    /**
     * Overwrites this instance field by field from newUserData, reading the other object's private
     * fields directly, so a null argument throws NullPointerException on the first assignment.
     * String values are shared by reference, which is harmless because strings are immutable. uid
     * is copied too, so identity can change; an instance held in a HashSet or as a HashMap key
     * should be taken out before the call and put back after it.
     */
    public void setNewData(UserData newUserData) {

        type = newUserData.type;
        middleName = newUserData.middleName;
        email = newUserData.email;
        parent = newUserData.parent;
        payment = newUserData.payment;
        sipPhone = newUserData.sipPhone;
        publicUserAgentVersion = newUserData.publicUserAgentVersion;
        publicUserVideoCallFMS = newUserData.publicUserVideoCallFMS;
        userAgent = newUserData.userAgent;
        userAgentVersion = newUserData.userAgentVersion;
        userBrowser = newUserData.userBrowser;
        userMake = newUserData.userMake;
        userOS = newUserData.userOS;
        userVideoCallFMS = newUserData.userVideoCallFMS;
        notifyConversation = newUserData.notifyConversation;
        rosterTab = newUserData.rosterTab;
        rosterTabBlink = newUserData.rosterTabBlink;
        rosterTabSound = newUserData.rosterTabSound;
        soundDialog = newUserData.soundDialog;
        soundMessage = newUserData.soundMessage;
        soundNotification = newUserData.soundNotification;
        soundVolume = newUserData.soundVolume;
        lastCustom = newUserData.lastCustom;
        lastStatus = newUserData.lastStatus;
        audioVideoCalls = newUserData.audioVideoCalls;
        wizardNotOnLogin = newUserData.wizardNotOnLogin;
        presence = newUserData.presence;
        presenceMessage = newUserData.presenceMessage;
        // After this line hashCode returns the new uid, for example 7 instead of 3 when
        // newUserData has uid 7.
        uid = newUserData.uid;
        firstName = newUserData.firstName;
        lastName = newUserData.lastName;
        image = newUserData.image;
        hostname = newUserData.hostname;
        company = newUserData.company;
    }

    /**
     * Compares uid only. A record with uid 5 named "A" equals one with uid 5 named "B", and a null
     * or non-UserData argument gives false through the instanceof test.
     */
    @Override public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof UserData) {
            UserData that = (UserData) o;
            result = this.uid == that.getUID();
        }
        return result;
    }

    /**
     * Returns uid itself, which keeps it consistent with equals: uid 42 always hashes to 42.
     */
    @Override public int hashCode() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public Presence getPresenceObject() {
        return presenceObject;
    }

    /**
     * This is the only way presenceObject gets a value, since neither Gson nor setNewData fills
     * it.
     */
    public void setPresenceObject(Presence presenceObject) {
        this.presenceObject = presenceObject;
    }

    public void setType(int mType) {
        type = mType;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String mMiddleName) {
        middleName = mMiddleName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String mEmail) {
        email = mEmail;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String mParent) {
        parent = mParent;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String mPayment) {
        payment = mPayment;
    }

    public String getSipPhone() {
        return sipPhone;
    }

    public void setSipPhone(String mSipPhone) {
        sipPhone = mSipPhone;
    }

    public String getUserAgentVersion() {
        return userAgentVersion;
    }

    public void setUserAgentVersion(String mUserAgentVersion) {
        userAgentVersion = mUserAgentVersion;
    }

    public String getUserVideoCallFMS() {
        return userVideoCallFMS;
    }

    public void setUserVideoCallFMS(String mUserVideoCallFMS) {
        userVideoCallFMS = mUserVideoCallFMS;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String mUserAgent) {
        userAgent = mUserAgent;
    }

    public String getUserBrowser() {
        return userBrowser;
    }

    public void setUserBrowser(String mUserBrowser) {
        userBrowser = mUserBrowser;
    }

    public String getPublicUserAgentVersion() {
        return publicUserAgentVersion;
    }

    public void setPublicUserAgentVersion(String mPublicUserAgentVersion) {
        publicUserAgentVersion = mPublicUserAgentVersion;
    }

    public String getPublicUserVideoCallFMS() {
        return publicUserVideoCallFMS;
    }

    public void setPublicUserVideoCallFMS(String mPublicUserVideoCallFMS) {
        publicUserVideoCallFMS = mPublicUserVideoCallFMS;
    }

    public String getUserMake() {
        return userMake;
    }

    public void setUserMake(String mUserMake) {
        userMake = mUserMake;
    }

    public String getUserOS() {
        return userOS;
    }

    public void setUserOS(String mUserOS) {
        userOS = mUserOS;
    }

    public int getNotifyConversation() {
        return notifyConversation;
    }

    public void setNotifyConversation(int mNotifyConversation) {
        notifyConversation = mNotifyConversation;
    }

    public int getRosterTab() {
        return rosterTab;
    }

    public void setRosterTab(int mRosterTab) {
        rosterTab = mRosterTab;
    }

    public int getRosterTabBlink() {
        return rosterTabBlink;
    }

    public void setRosterTabBlink(int mRosterTabBlink) {
        rosterTabBlink = mRosterTabBlink;
    }

    public int getRosterTabSound() {
        return rosterTabSound;
    }

    public void setRosterTabSound(int mRosterTabSound) {
        rosterTabSound = mRosterTabSound;
    }

    public int getSoundDialog() {
        return soundDialog;
    }

    public void setSoundDialog(int mSoundDialog) {
        soundDialog = mSoundDialog;
    }

    public int getSoundMessage() {
        return soundMessage;
    }

    public void setSoundMessage(int mSoundMessage) {
        soundMessage = mSoundMessage;
    }

    public int getSoundNotification() {
        return soundNotification;
    }

    public void setSoundNotification(int mSoundNotification) {
        soundNotification = mSoundNotification;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(int mSoundVolume) {
        soundVolume = mSoundVolume;
    }

    public String getLastCustom() {
        return lastCustom;
    }

    public void setLastCustom(String mLastCustom) {
        lastCustom = mLastCustom;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String mLastStatus) {
        lastStatus = mLastStatus;
    }

    public String getAudioVideoCalls() {
        return audioVideoCalls;
    }

    public void setAudioVideoCalls(String mAudioVideoCalls) {
        audioVideoCalls = mAudioVideoCalls;
    }

    public String getWizardNotOnLogin() {
        return wizardNotOnLogin;
    }

    public void setWizardNotOnLogin(String mWizardNotOnLogin) {
        wizardNotOnLogin = mWizardNotOnLogin;
    }

    public String getPresence() {
        return presence;
    }

    public void setPresence(String mPresence) {
        presence = mPresence;
    }

    public String getPresenceMessage() {
        return presenceMessage;
    }

    public void setPresenceMessage(String mPresenceMessage) {
        presenceMessage = mPresenceMessage;
    }

    public int getUID() {
        return uid;
    }

    /**
     * Changes the value equals and hashCode rely on, with the same effect on hashed collections as
     * setNewData.
     */
    public void setUID(int mUID) {
        uid = mUID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String mFirstName) {
        firstName = mFirstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String mLastName) {
        lastName = mLastName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String mImage) {
        image = mImage;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String mHostname) {
        hostname = mHostname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String mCompany) {
        company = mCompany;
    }

    /**
     * Labels carry an "m" prefix, such as mType and mEmail, and do not match the JSON keys. A null
     * string prints inside the quotes, for example mEmail='null', which looks the same as the
     * literal text "null". presenceObject is left out.
     */
    @Override public String toString() {
        return "UserData{" +
                "mType=" + type +
                ", mMiddleName='" + middleName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mParent='" + parent + '\'' +
                ", mPayment='" + payment + '\'' +
                ", mSipPhone='" + sipPhone + '\'' +
                ", mPublicUserAgentVersion='" + publicUserAgentVersion + '\'' +
                ", mPublicUserVideoCallFMS='" + publicUserVideoCallFMS + '\'' +
                ", mUserAgent='" + userAgent + '\'' +
                ", mUserAgentVersion='" + userAgentVersion + '\'' +
                ", mUserBrowser='" + userBrowser + '\'' +
                ", mUserMake='" + userMake + '\'' +
                ", mUserOS='" + userOS + '\'' +
                ", mUserVideoCallFMS='" + userVideoCallFMS + '\'' +
                ", mNotifyConversation=" + notifyConversation +
                ", mRosterTab=" + rosterTab +
                ", mRosterTabBlink=" + rosterTabBlink +
                ", mRosterTabSound=" + rosterTabSound +
                ", mSoundDialog=" + soundDialog +
                ", mSoundMessage=" + soundMessage +
                ", mSoundNotification=" + soundNotification +
                ", mSoundVolume=" + soundVolume +
                ", mLastCustom='" + lastCustom + '\'' +
                ", mLastStatus='" + lastStatus + '\'' +
                ", mAudioVideoCalls='" + audioVideoCalls + '\'' +
                ", mWizardNotOnLogin='" + wizardNotOnLogin + '\'' +
                ", mPresence='" + presence + '\'' +
                ", mPresenceMessage='" + presenceMessage + '\'' +
                ", mUID=" + uid +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mImage='" + image + '\'' +
                ", mHostname='" + hostname + '\'' +
                ", mCompany='" + company + '\'' +
                '}';
    }
}
