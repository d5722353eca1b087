package io.summa.coligo.messenger;

import android.app.Application;
import android.content.Context;

import com.karumi.dexter.Dexter;

/**
 * The application class: keeps the application context for the code that has no other, and does
 * the once-only set-up.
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
    }
}
