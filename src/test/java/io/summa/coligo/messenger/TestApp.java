package io.summa.coligo.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;

import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.Api;
import io.summa.lib.connection.ConnectionListener;
import io.summa.server.SummaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app under Robolectric against the server stand-in: a rule that starts the server on the
 * port of the server_url setting for each test, and the steps a person takes (start the app from
 * its launcher, follow the screen it opens, wait for the network, restart the app).
 */
public final class TestApp extends ExternalResource {

    public static final File DATA = new File("stubs/io/summa/server/data.json");

    private SummaServer server;

    @Override
    protected void before() throws Throwable {
        if (Boolean.getBoolean("log")) {
            // mvn test -Dlog=true: the app's log (its requests and the server's replies) on the console.
            ShadowLog.stream = System.out;
        }
        forgetApi();
        // Each test is a new process: Dexter, set up once per process, gets this one's context,
        // and no snackbar of an earlier test stays queued in front of this test's.
        setStatic(Dexter.class, "instance", null);
        Dexter.initialize(context());
        setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        // The device's storage: one folder for every test, as the app keeps its folders in
        // statics; emptied, as on a new device.
        File storage = new File("target/device-storage").getAbsoluteFile();
        deleteTree(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        server = new SummaServer(serverPort(), serverPort() + 1, DATA);
        server.start();
    }

    @Override
    protected void after() {
        try {
            forgetApi();
            server.stop();
        } catch (ReflectiveOperationException | IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops the server, runs the step while it is down, and starts it again with its data as
     * loaded at first.
     */
    public void restartServer(Runnable whileDown) throws Exception {
        server.stop();
        whileDown.run();
        server = new SummaServer(serverPort(), serverPort() + 1, DATA);
        server.start();
    }

    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with the device in a zone that keeps daylight saving and is at UTC now, as the
     * server stand-in's clock is: London in winter, the Azores in summer.
     */
    public static void inDaylightSavingZone(Step step) throws Exception {
        TimeZone device = TimeZone.getDefault();
        TimeZone zone = TimeZone.getTimeZone("Europe/London");
        if (zone.getOffset(System.currentTimeMillis()) != 0) {
            zone = TimeZone.getTimeZone("Atlantic/Azores");
        }
        assertTrue(zone.getDSTSavings() > 0 && zone.getOffset(System.currentTimeMillis()) == 0);
        TimeZone.setDefault(zone);
        try {
            step.run();
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static int serverPort() {
        return URI.create(context().getString(R.string.server_url)).getPort();
    }

    /**
     * Starts the activity the manifest names as the launcher, as Android does on a tap on the
     * app's icon.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The screen the app opened last, started as Android would; fails when none was opened.
     */
    public static ActivityController<? extends Activity> next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return start(intent);
    }

    /**
     * The request codes of the screens opened for a result, by screen.
     */
    private static final Map<Activity, Integer> REQUESTS = new IdentityHashMap<>();

    /**
     * The screen the activity just opened for a result, started as Android would.
     */
    public static Activity nextForResult(Activity caller) throws ClassNotFoundException {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("no screen was opened for a result", request);
        Activity started = start(request.intent).get();
        REQUESTS.put(started, request.requestCode);
        return started;
    }

    /**
     * Hands the result of a finished screen to the one that opened it, as Android does.
     */
    public static void returnResult(Activity caller, Activity finished) {
        handResult(caller, finished);
        idle();
    }

    /**
     * The same, before the main thread runs what the result posts.
     */
    public static void handResult(Activity caller, Activity finished) {
        assertTrue("the screen did not finish", finished.isFinishing());
        shadowOf(caller).callOnActivityResult(REQUESTS.remove(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * Runs the main thread's pending work until the condition holds; the network replies arrive
     * on other threads and post their results to the main thread.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                if (Boolean.getBoolean("log")) {
                    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                        System.out.println("THREAD " + thread.getKey() + " " + Arrays.toString(thread.getValue()));
                    }
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets pending network replies arrive and runs what they post, for the given time.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Runs the main thread's work that is due, moving its clock on a little, as frames and
     * animations need.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Ends the app's process as far as the app can tell: its connection drops for good and the
     * next LibService.getApiInstance() builds a new Api. Stored data stays, as files would.
     */
    public static void forgetApi() throws ReflectiveOperationException, IOException, InterruptedException {
        Field field = LibService.class.getDeclaredField("sApi");
        field.setAccessible(true);
        Api api = (Api) field.get(null);
        if (api != null) {
            Object requestManager = read(api, "requestManager");
            // A dead process hears no more of the network and reaches the server no more: its
            // connection closes, and a reconnect would go nowhere.
            api.getConnectionManager().unsubscribe((ConnectionListener) requestManager);
            WebSocket socket = (WebSocket) read(requestManager, "webSocket");
            write(requestManager, "webSocket", new WebSocketFactory().createSocket("ws://127.0.0.1:1/"));
            socket.disconnect(1001, "process ended");
            long end = System.currentTimeMillis() + 2000;
            while (socket.getState() != WebSocketState.CLOSED && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Its screens hear of it while it is still the process's Api, so they make no other.
            idle();
        }
        field.set(null, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void write(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The texts of the rows a list shows, top to bottom: for each row the first of the given text
     * views it holds.
     */
    public static List<String> rows(RecyclerView list, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : textIds) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null) {
                    rows.add(text.getText().toString());
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * The row of a list whose text view shows the text.
     */
    public static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list, textId));
    }

    /**
     * The text of the last toast shown, or null.
     */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Saves a picture of the activity's window as a PNG under target/screens/ (needs
     * GraphicsMode NATIVE).
     */
    public static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
