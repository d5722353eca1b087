/*
 * Holds one Realm-persisted record of login data: a username and password, a boolean remember-me
 * flag, a second saved username and password pair, a user id and a sepa string. The constructor
 * fills every field with 0, false or an empty string, so getters return non-null values before any
 * setter has run.
 */
package io.summa.lib.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class General extends RealmObject {

    /**
     * Primary key: Realm keeps at most one General per id, and because the constructor sets it to
     * 0, every new instance maps to key 0 unless setId is called before storing.
     */
    @PrimaryKey
    private int mId;
    private String mUsername;
    private String mPassword;
    private boolean mRememberMe;
    private String mSavedUsername;
    private String mSavedPassword;
    private int mUserId;
    private String mSepa;

    /**
     * Routes defaults through the setters rather than the fields, so Strings start as "" instead
     * of null and a freshly built record prints in toString without null entries.
     */
    public General() {
        setId(0);
        setUsername("");
        setPassword("");
        setRememberMe(false);
        setSavedUsername("");
        setSavedPassword("");
        setUserId(0);
        setSepa("");
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public boolean getRememberMe() {
        return mRememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.mRememberMe = rememberMe;
    }

    public String getSavedUsername() {
        return mSavedUsername;
    }

    public void setSavedUsername(String savedUsername) {
        this.mSavedUsername = savedUsername;
    }

    public String getSavedPassword() {
        return mSavedPassword;
    }

    public void setSavedPassword(String savedPassword) {
        this.mSavedPassword = savedPassword;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public String getSepa() {
        return mSepa;
    }

    public void  setSepa(String sepa){
        this.mSepa = sepa;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, including both password fields as stored.
        return "General{" +
                "mId=" + mId +
                ", mUsername='" + mUsername + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mRememberMe=" + mRememberMe +
                ", mSavedUsername='" + mSavedUsername + '\'' +
                ", mSavedPassword='" + mSavedPassword + '\'' +
                ", mUserId=" + mUserId +
                ", mSepa='" + mSepa + '\'' +
                '}';
    }
}
