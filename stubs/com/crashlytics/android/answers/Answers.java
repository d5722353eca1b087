// Stand-in for Answers (analytics, not served here): events are logged, not sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, event.toString());
    }
}
