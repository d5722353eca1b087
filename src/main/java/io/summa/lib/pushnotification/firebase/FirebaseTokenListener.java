/*
 * Receives each token string that is passed on to listeners.
 */
package io.summa.lib.pushnotification.firebase;

public interface FirebaseTokenListener {
    public void onTokenReceived(String token);
}
