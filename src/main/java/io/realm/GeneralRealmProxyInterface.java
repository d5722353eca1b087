/*
 * Declares realmGet$ and realmSet$ accessor pairs for stored account and login settings: current
 * and saved credentials, a remember-me flag, and user and record ids.
 */
package io.realm;

public interface GeneralRealmProxyInterface {
    public String realmGet$mPassword();
    public void realmSet$mPassword(String value);
    public String realmGet$mSavedPassword();
    public void realmSet$mSavedPassword(String value);
    public String realmGet$mSepa();
    public void realmSet$mSepa(String value);
    /**
     * The remember-me flag is the only boolean field; every other value in this interface is a
     * String or int.
     */
    public boolean realmGet$mRememberMe();
    public void realmSet$mRememberMe(boolean value);
    public String realmGet$mUsername();
    public void realmSet$mUsername(String value);
    public int realmGet$mUserId();
    public void realmSet$mUserId(int value);
    public String realmGet$mSavedUsername();
    public void realmSet$mSavedUsername(String value);
    public int realmGet$mId();
    public void realmSet$mId(int value);
}
