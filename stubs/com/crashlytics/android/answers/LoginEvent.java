// Stand-in for the Answers login event (analytics, not served here).
package com.crashlytics.android.answers;

public class LoginEvent {

    private boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "Login success=" + success;
    }
}
