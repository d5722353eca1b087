/*
 * Reports the device's network state. At construction it registers a receiver for
 * connectivity-change broadcasts and forwards each one to subscribers as a CONNECTION_UPDATE
 * carrying no details. isOnline answers from the active network whenever it is asked.
 */
package io.summa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.summa.lib.connection.ConnectionListener;
import io.summa.lib.connection.ConnectionManagerInterface;
import io.summa.lib.detail.BaseManager;

/**
 *
 * Provides access to the {@link android.net.NetworkInfo} object representing the current status of
 * any device's Internet connection. Methods of the enclosing manager object allow to check among
 * other things if the device is currently online or not.
 *
 */
public class ConnectionManager extends BaseManager<ConnectionListener, ConnectionManager.ConnectionEvent>
        implements ConnectionManagerInterface {

    private static final String LOG_TAG = ConnectionManager.class.getName();
    private ConnectivityManager connectivityManager;

    protected ConnectionManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // The receiver is registered on the context given to the constructor. Android delivers its
        // broadcasts on the main thread, so subscribers are called there.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyObservers(ConnectionEvent.CONNECTION_UPDATE);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void notifyObservers(ConnectionEvent event, Object... data) {
        for (ConnectionListener listener : mSubscriberList) {
            if (event == ConnectionEvent.CONNECTION_UPDATE) {
                listener.onConnectionUpdate();
            }
        }
    }

    @Override
    public boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network means offline, and a network that is still connecting already counts
        // as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    protected enum ConnectionEvent {
        CONNECTION_UPDATE
    }
}
