/*
 * Data holder for one call entry: the user, SIP phone, duration, timestamp and a call direction
 * coded as an int. Duration and timestamp are kept as strings exactly as given, with no parsing or
 * checks.
 */
package io.summa.coligo.messenger.model;

import io.summa.lib.model.realm.User;

public class CallLog {
    /**
     * Direction codes stored in mCallDirection: 0 outgoing, 1 incoming and answered, 2 incoming
     * and missed.
     */
    public static final int CALL_OUTGOING = 0;
    public static final int CALL_INCOMING_ANSWERED = 1;
    public static final int CALL_INCOMING_MISSED = 2;

    private User mUser;
    private String mSipPhone;
    private String mDuration;
    private String mTimestamp;
    /**
     * Meant to hold one of the CALL_* codes, but the constructor and setter accept any int without
     * checking it, so readers should not assume the value is in the range 0 to 2.
     */
    private int mCallDirection;

    // Leaves the call direction at its default, CALL_OUTGOING
    public CallLog(User user, String sipPhone, String duration, String timestamp) {
        mUser = user;
        mSipPhone = sipPhone;
        mDuration = duration;
        mTimestamp = timestamp;
    }

    /**
     * Use this constructor for incoming calls, passing CALL_INCOMING_ANSWERED or
     * CALL_INCOMING_MISSED as callDirection.
     */
    public CallLog(User user, String sipPhone, String duration, String timestamp, int callDirection) {
        mUser = user;
        mSipPhone = sipPhone;
        mDuration = duration;
        mTimestamp = timestamp;
        mCallDirection = callDirection;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User mUser) {
        this.mUser = mUser;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public int getCallDirection() {
        return mCallDirection;
    }

    public void setCallDirection(int mCallDirection) {
        this.mCallDirection = mCallDirection;
    }

    public String getSipPhone() {
        return mSipPhone;
    }

    public void setSipPhone(String sipPhone) {
        mSipPhone = sipPhone;
    }
}
