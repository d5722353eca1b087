package io.summa.coligo.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.karumi.dexter.Dexter;

import io.summa.coligo.messenger.service.ChatService;

/**
 * The application class: keeps the application context for the code that has no other, and does
 * the once-only set-up at the app's start.
 */
public class LibAppApplication extends Application {

    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        // Dexter's static permission calls need one initialisation per process.
        Dexter.initialize(sAppContext);
        // ChatService raises the notifications of incoming messages; nothing else starts it.
        startService(new Intent(this, ChatService.class));
    }
}
