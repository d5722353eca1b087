package io.summa.coligo.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.summa.coligo.messenger.service.LibService;

/**
 * Receiver that listens for the BOOT_COMPLETED intent, which is sent by the system
 * immediately after it finishes the boot process.  In response to this, we start
 * the LibService.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiverSumma";

    /**
     * Receives the incoming BOOT_COMPLETED intent and starts the
     * LibService.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent received by the receiver.
     */
    @Override public void onReceive(Context context, Intent intent) {
        // Logs every action delivered here, including ones that are then ignored.
        Log.d(TAG, "onReceive/intent: " + intent.getAction());
        // Only the boot action starts LibService. Any other action is logged and otherwise
        // ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "onReceive " + intent.getAction());
            context.startService(new Intent(context, LibService.class));
        }
    }
}
