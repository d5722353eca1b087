/*
 * Checks, under Robolectric against a local server, that chat and push messages become system
 * notifications and that tapping one opens the right chat room. Tests that expect notifications
 * first run the service the app queued at start-up, then log in, so the service is live when
 * messages arrive. Messages come either from a Peer, a second client on the server, or from a
 * RemoteMessage handed straight to the push service. Notifications are read from the shadowed
 * NotificationManager, and the tap target from the saved intents of each notification's
 * PendingIntent.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.service.ChatService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.lib.pushnotification.firebase.LibFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Notifications of incoming messages (ChatService, started with the app) and of push messages,
 * and opening a chat from one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Before each test the rule resets the app's process-wide state and starts the server on the
     * port of the server_url setting. After the test it drops the app's connection and stops the
     * server.
     */
    @Rule
    public TestApp app = new TestApp();

    /**
     * Runs the service the app started, as Android would.
     */
    static void startChatService() {
        // Robolectric records startService calls instead of running them, so the test pops the
        // queued intent and drives the service itself. If nothing was queued the intent is null
        // and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, in the order the system would use.
        Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
    }

    /**
     * Only notifications still posted are returned, so one the app cancels drops out of this list;
     * the emptiness checks below rely on that.
     */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The screen a tap on the notification opens.
     */
    static Intent tap(Notification notification) {
        // The PendingIntent's shadow keeps every intent it was built with. With a back stack, the
        // last one is the screen shown on top; with a single intent, the array holds just that
        // one.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void aMessageForAChatNotInFrontRaisesANotificationThatOpensIt() throws Exception {
        startChatService();
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            // Room 100 is the chat whose id the tap intent must carry, as asserted below.
            bruno.call("conf2SendMessage", 100, 1, "Call me back");
            // The message reaches the app on a network thread, so waitFor keeps running the main
            // looper until the notification is posted, for up to 15 s.
            TestApp.waitFor("the notification", () -> notifications().size() == 1);
            Notification notification = notifications().get(0);
            assertEquals("Bruno Keller", shadowOf(notification).getContentTitle().toString());
            assertEquals("Call me back", shadowOf(notification).getContentText().toString());

            Intent open = tap(notification);
            assertEquals(100, open.getIntExtra("chat_room_id", -1));
            // The tap intent is started as Android would start it; settle then lets the room's
            // history load before the text check.
            Activity chat = TestApp.start(open).get();
            TestApp.settle(500);
            assertTrue(ChatTest.texts(chat).contains("Call me back"));
            // Opening the chat must also clear its notification.
            assertTrue(notifications().isEmpty());

            // Messages of the chat in front raise none.
            bruno.call("conf2SendMessage", 100, 1, "Thanks");
            // Seeing the message in the open chat proves it arrived. The extra settle gives a
            // notification time to appear, so the empty check cannot pass just because nothing had
            // come in yet.
            TestApp.waitFor("the message", () -> ChatTest.texts(chat).contains("Thanks"));
            TestApp.settle(300);
            assertTrue(notifications().isEmpty());
        }
    }

    @Test
    public void aPushMessageRaisesANotification() throws Exception {
        startChatService();
        LoginTest.logIn("alice.martin", "alice-pass1");
        // Push data arrives as flat strings: the payload is itself a JSON text, and its conf_id
        // 101 must come back as the tap intent's chat_room_id.
        Map<String, String> data = new HashMap<>();
        data.put("type", "conf");
        data.put("sub_type", "c_msg");
        data.put("sender_uid", "3");
        data.put("display_name", "Carla Nunez");
        data.put("payload", "{\"conf_type\":1,\"conf_id\":101,\"text\":\"Standup moved to 10\"}");
        // onMessageReceived is called directly on the test thread. The assertions follow with no
        // wait, so the notification must be posted within this call.
        Robolectric.buildService(LibFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push", data));
        assertEquals(1, notifications().size());
        assertEquals("Carla Nunez", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals("Standup moved to 10", shadowOf(notifications().get(0)).getContentText().toString());
        assertEquals(101, tap(notifications().get(0)).getIntExtra("chat_room_id", -1));
    }

    @Test
    public void aPushMessageWithoutATypeIsIgnored() throws Exception {
        startChatService();
        LoginTest.logIn("alice.martin", "alice-pass1");
        // A plain notification message carries no data.
        Robolectric.buildService(LibFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push", new HashMap<String, String>()));
        // An empty data map must produce no notification at all.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openingAnotherChatFromANotificationShowsThatChatsSendArea() throws Exception {
        // No service is started here, because this test only opens chat screens.
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvChatList);
        // Leaving the group chat first makes its screen open with the rejoin bar in place of the
        // send area.
        ChatListTest.action(list, "Release 2.1", R.id.tvLeave);
        TestApp.waitFor("the chat left", () -> ChatListTest.message(list, "Release 2.1").equals(main.getString(R.string.group_chat_left)));

        TestApp.row(list, R.id.tvUsername, "Release 2.1").performClick();
        // The row click only queues an intent; next() starts that screen.
        ActivityController<? extends Activity> chat = TestApp.next();
        TestApp.settle(500);
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.llRejoinChat).getVisibility());

        // A tap on a notification of the one-to-one chat reaches the chat screen in front.
        chat.newIntent(new Intent(main, ChatActivity.class).putExtra("chat_room_id", 100));
        // newIntent hands room 100 to the chat screen already in front, as a tap on a notification
        // would. The same activity must switch rooms, dropping the rejoin bar and showing the send
        // area and room 100's messages.
        TestApp.settle(500);
        assertEquals("Bruno Keller", ((ChatActivity) chat.get()).getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, chat.get().findViewById(R.id.llRejoinChat).getVisibility());
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.rlSendWrapper).getVisibility());
        assertTrue(ChatTest.texts(chat.get()).contains("Sure, call me."));
    }
}
