package io.summa.coligo.messenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import io.summa.coligo.messenger.LibAppApplication;
import io.summa.coligo.messenger.R;
import io.summa.lib.Api;

/**
 * Holds the app's one {@link Api}. The Api is created on the first call of
 * {@link #getApiInstance()}, from the application context and the server named by the
 * server_url setting; starting the service (after boot) creates it too.
 */
public class LibService extends Service {

    private static Api sApi;

    public static synchronized Api getApiInstance() {
        if (sApi == null) {
            Context context = LibAppApplication.getAppContext();
            sApi = new Api(context.getString(R.string.server_url), context);
        }
        return sApi;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getApiInstance();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
