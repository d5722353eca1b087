package io.summa.coligo.messenger;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android would, from the manifest's launcher, and saves a
 * picture of the first screen: mvn test -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity first = TestApp.launch().get();
        TestApp.settle(2000);
        File picture = TestApp.picture(first, "start");
        System.out.println("The app opened " + first.getClass().getName() + "; its picture: " + picture.getAbsolutePath());
    }
}
