/*
 * Firebase instance-ID service that forwards refreshed tokens to listeners held in a static list,
 * which every instance shares. Listeners register through the static subscribe and unsubscribe
 * methods. When Firebase calls onTokenRefresh, the current token is fetched and passed to each
 * listener in registration order.
 */
package io.summa.lib.pushnotification.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = LibFirebaseInstanceIDService.class.getSimpleName();

    /**
     * CopyOnWriteArrayList lets listeners subscribe or unsubscribe while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    static List<FirebaseTokenListener> listeners = new CopyOnWriteArrayList<>();

    void notifyTokenListeners(String token) {
        for (FirebaseTokenListener listener: listeners) {
            listener.onTokenReceived(token);
        }
    }

    public static void subscribe(FirebaseTokenListener listener) {
        unsubscribe(listener);
        listeners.add(listener);
    }

    public static void unsubscribe(FirebaseTokenListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        notifyTokenListeners(refreshedToken);
    }

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
