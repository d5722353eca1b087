/*
 * Holds a user's configuration as Gson reads it from one JSON object: SIP connection values, a
 * token, many boolean feature switches, several server strings, numeric limits, and arrays of Nec,
 * QueueConfig and SubscriptionOptions records. Each field is mapped by its @SerializedName key and
 * read through a getter, and there are no setters. A key absent from the JSON leaves its boolean
 * false, its int 0 and its string or array null. toString lists every field and prints the arrays
 * through Arrays.toString.
 */
package io.summa.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class UserConfig {
    /**
     * A missing sip_port reads as 0, so an absent port cannot be told apart from one sent as 0,
     * while a missing sip_ string reads as null.
     */
    @SerializedName("sip_proxy")
    private String sipProxy;
    @SerializedName("sip_port")
    private int sipPort;
    @SerializedName("sip_realm")
    private String sipRealm;
    @SerializedName("teleconference_number")
    private String teleconferenceNumber;
    @SerializedName("sip_phone")
    private String sipPhone;
    @SerializedName("sip_auth")
    private String sipAuth;
    @SerializedName("sip_pass")
    private String sipPass;
    @SerializedName("token")
    private String token;
    /**
     * These booleans come straight from JSON true or false, so a switch left out of a payload
     * looks the same as one sent as false.
     */
    @SerializedName("meetings")
    private boolean meetings;
    @SerializedName("flow")
    private boolean flow;
    @SerializedName("wall")
    private boolean wall;
    @SerializedName("netdrive")
    private boolean netdrive;
    @SerializedName("cma")
    private boolean cma;
    /**
     * If a key mapped to an int holds text that is not a whole number, Gson throws a
     * JsonSyntaxException and the whole parse fails.
     */
    @SerializedName("room_id")
    private int roomId;
    /**
     * Pins are stored as int, so they cannot keep leading zeros, and toString prints the bare
     * number.
     */
    @SerializedName("admin_pin")
    private int adminPin;
    @SerializedName("participant_pin")
    private int participantPin;
    @SerializedName("access")
    private boolean access;
    @SerializedName("guest_users")
    private boolean guestUsers;
    @SerializedName("ad_hoc_panel")
    private boolean adHocPanel;
    /**
     * The getter for this field is isScheduled_group_chat, and toString labels it
     * mScheduled_group_chat.
     */
    @SerializedName("scheduled_group_chat")
    private boolean scheduledGroupChat;
    @SerializedName("friend_management")
    private boolean friendManagement;
    @SerializedName("search")
    private boolean search;
    @SerializedName("web_phone")
    private boolean webPhone;
    @SerializedName("change_password")
    private boolean changePassword;
    @SerializedName("audio_call")
    private boolean audioCall;
    @SerializedName("video_message")
    private boolean videoMessage;
    @SerializedName("wall_followers")
    private boolean wallFollowers;
    @SerializedName("realtime")
    private boolean realtime;

    /**
     * phonebook and the _fms strings are kept exactly as received; nothing here checks their
     * format.
     */
    @SerializedName("phonebook")
    private String phonebook;
    @SerializedName("softphone_fms")
    private String softphoneFms;
    @SerializedName("videocall_fms")
    private String videocallFms;
    @SerializedName("screenshare_fms")
    private String screenshareFms;
    @SerializedName("conference_fms")
    private String conferenceFms;
    @SerializedName("recorder_fms")
    private String recorderFms;
    /**
     * Unlike the xml_prefix and deskshare_prefix strings, tcnf_prefix is an int, so its value
     * keeps no leading zeros.
     */
    @SerializedName("tcnf_prefix")
    private int tcnfPrefix;
    /**
     * file_upload_max, videomessage_minutes and app_3g_usage are plain ints with no range check,
     * and an absent key yields 0.
     */
    @SerializedName("file_upload_max")
    private int fileUploadMax;
    @SerializedName("videomessage_minutes")
    private int videomessageMinutes;
    @SerializedName("app_3g_usage")
    private int app3gUsage;
    @SerializedName("shout_subscription")
    private int shoutSubscription;
    @SerializedName("xml_server")
    private String xmlServer;
    @SerializedName("xml_prefix")
    private String xmlPrefix;
    @SerializedName("xml_magic")
    private String xmlMagic;
    @SerializedName("recent_contacts_length")
    private int recentContactsLength;
    @SerializedName("deskshare_prefix")
    private String desksharePrefix;
    /**
     * Gson builds this array from a JSON array of objects, one Nec per element; a missing key
     * leaves it null rather than empty.
     */
    @SerializedName("nec")
    private Nec[] nec;
    @SerializedName("language")
    private String language;
    @SerializedName("bct_host")
    private String bctHost;
    /**
     * The field is named queue but its getter is getMqueue.
     */
    @SerializedName("queue")
    private QueueConfig[] queue;
    @SerializedName("subscription_options")
    private SubscriptionOptions[] subscriptionOptions;

    /**
     * Gson calls this no-argument constructor, so every field starts at its Java default before
     * the JSON values are applied.
     */
    public UserConfig() {}

    /**
     * Getters hand back the parsed values directly and apply no defaults beyond Java's own, so
     * callers see null for any missing string.
     */
    public String getSipProxy() {
        return sipProxy;
    }

    /**
     * Returns 0 when sip_port was absent; no fallback port is supplied here.
     */
    public int getSipPort() {
        return sipPort;
    }

    public String getSipRealm() {
        return sipRealm;
    }

    public String getTeleconferenceNumber() {
        return teleconferenceNumber;
    }

    public String getSipPhone() {
        return sipPhone;
    }

    public String getSipAuth() {
        return sipAuth;
    }

    public String getSipPass() {
        return sipPass;
    }

    public String getToken() {
        return token;
    }

    public boolean isMeetings() {
        return meetings;
    }

    public boolean isFlow() {
        return flow;
    }

    public boolean isWall() {
        return wall;
    }

    public boolean isNetdrive() {
        return netdrive;
    }

    public boolean isCma() {
        return cma;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getAdminPin() {
        return adminPin;
    }

    public int getParticipantPin() {
        return participantPin;
    }

    public boolean isAccess() {
        return access;
    }

    public boolean isGuestUsers() {
        return guestUsers;
    }

    public boolean isAdHocPanel() {
        return adHocPanel;
    }

    public boolean isScheduled_group_chat() {
        return scheduledGroupChat;
    }

    public boolean isFriendManagement() {
        return friendManagement;
    }

    public boolean isSearch() {
        return search;
    }

    public boolean isWebPhone() {
        return webPhone;
    }

    public boolean isChangePassword() {
        return changePassword;
    }

    public boolean isAudioCall() {
        return audioCall;
    }

    public boolean isVideoMessage() {
        return videoMessage;
    }

    public boolean isWallFollowers() {
        return wallFollowers;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public String getPhonebook() {
        return phonebook;
    }

    public String getSoftphoneFms() {
        return softphoneFms;
    }

    public String getVideocallFms() {
        return videocallFms;
    }

    public String getScreenshareFms() {
        return screenshareFms;
    }

    public String getConferenceFms() {
        return conferenceFms;
    }

    public String getRecorderFms() {
        return recorderFms;
    }

    public int getTcnfPrefix() {
        return tcnfPrefix;
    }

    public int getFileUploadMax() {
        return fileUploadMax;
    }

    /**
     * The getter is named getVidemessageMinutes, while the field and JSON key spell videomessage.
     */
    public int getVidemessageMinutes() {
        return videomessageMinutes;
    }

    public int getApp3gUsage() {
        return app3gUsage;
    }

    /**
     * shout_subscription is a single int here, while per-key options arrive as SubscriptionOptions
     * pairs under subscription_options.
     */
    public int getShoutSubscription() {
        return shoutSubscription;
    }

    public String getXmlServer() {
        return xmlServer;
    }

    public String getXmlPrefix() {
        return xmlPrefix;
    }

    public String getXmlMagic() {
        return xmlMagic;
    }

    /**
     * recent_contacts_length is read as an int with no lower or upper bound enforced, so a
     * negative value is stored as given.
     */
    public int getRecentContactsLength() {
        return recentContactsLength;
    }

    public String getDesksharePrefix() {
        return desksharePrefix;
    }

    /**
     * Returns the stored array itself, not a copy, so edits by a caller show in this object; it is
     * null when the key was absent.
     */
    public Nec[] getNec() {
        return nec;
    }

    public String getLanguage() {
        return language;
    }

    public String getBctHost() {
        return bctHost;
    }

    /**
     * Returns the stored QueueConfig array, or null when the JSON had no queue key.
     */
    public QueueConfig[] getMqueue() {
        return queue;
    }

    /**
     * Returns the stored array of key and value pairs, or null when subscription_options was
     * missing; an empty JSON array gives a zero-length array.
     */
    public SubscriptionOptions[] getSubscriptionOptions() {
        return subscriptionOptions;
    }

    @Override
    public String toString() {
        // Nested records print through their own toString via Arrays.toString, which writes null
        // for a missing array and [a, b] for one with two elements.
        return "UserConfig{" +
                "mSipProxy='" + sipProxy + '\'' +
                ", mSipPort=" + sipPort +
                ", mSipRealm='" + sipRealm + '\'' +
                ", mTeleconferenceNumber='" + teleconferenceNumber + '\'' +
                ", mSipPhone='" + sipPhone + '\'' +
                ", mSipAuth='" + sipAuth + '\'' +
                ", mSipPass='" + sipPass + '\'' +
                ", mToken='" + token + '\'' +
                ", mMeetings=" + meetings +
                ", mFlow=" + flow +
                ", mWall=" + wall +
                ", mNetdrive=" + netdrive +
                ", mCma=" + cma +
                ", mRoomId=" + roomId +
                ", mAdminPin=" + adminPin +
                ", mParticipantPin=" + participantPin +
                ", mAccess=" + access +
                ", mGuestUsers=" + guestUsers +
                ", mAdHocPanel=" + adHocPanel +
                ", mScheduled_group_chat=" + scheduledGroupChat +
                ", mFriendManagement=" + friendManagement +
                ", mSearch=" + search +
                ", mWebPhone=" + webPhone +
                ", mChangePassword=" + changePassword +
                ", mAudioCall=" + audioCall +
                ", mVideoMessage=" + videoMessage +
                ", mWallFollowers=" + wallFollowers +
                ", mRealtime=" + realtime +
                ", mPhonebook='" + phonebook + '\'' +
                ", mSoftphoneFms='" + softphoneFms + '\'' +
                ", mVideocallFms='" + videocallFms + '\'' +
                ", mScreenshareFms='" + screenshareFms + '\'' +
                ", mConferenceFms='" + conferenceFms + '\'' +
                ", mRecorderFms='" + recorderFms + '\'' +
                ", mTcnfPrefix=" + tcnfPrefix +
                ", mFileUploadMax=" + fileUploadMax +
                ", mVidemessageMinutes=" + videomessageMinutes +
                ", mApp3gUsage=" + app3gUsage +
                ", mShoutSubscription=" + shoutSubscription +
                ", mXmlServer='" + xmlServer + '\'' +
                ", mXmlPrefix='" + xmlPrefix + '\'' +
                ", mXmlMagic='" + xmlMagic + '\'' +
                ", mRecentContactsLength=" + recentContactsLength +
                ", mDesksharePrefix='" + desksharePrefix + '\'' +
                ", mNec=" + Arrays.toString(nec) +
                ", mLanguage='" + language + '\'' +
                ", mBctHost='" + bctHost + '\'' +
                ", mqueue=" + Arrays.toString(queue) +
                ", mSubscriptionOptions=" + Arrays.toString(subscriptionOptions) +
                '}';
    }
}
