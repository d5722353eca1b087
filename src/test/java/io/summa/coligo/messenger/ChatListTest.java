/*
 * Checks the chats tab against the server while a Peer session changes its data live. It covers
 * the row order, the last-message preview, bold names for unread chats, the elapsed time shown,
 * and the long-press actions to leave, rejoin and delete. Rows are found by their user-name text
 * through TestApp.row, and message, bold and time each read one view of such a row. action drives
 * the long-press sheet used by the leave, rejoin and delete steps.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.MainActivity;

import java.text.SimpleDateFormat;

import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chats tab: each chat's last message, its time and unread state, live; a chat's long-press
 * actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Rule
    public TestApp app = new TestApp();

    static String message(RecyclerView list, String chat) {
        return ((TextView) TestApp.row(list, R.id.tvUsername, chat).findViewById(R.id.tvMessage)).getText().toString();
    }

    /**
     * A chat counts as unread when its name is drawn bold. A null typeface means the default one,
     * which counts as not bold.
     */
    static boolean bold(RecyclerView list, String chat) {
        Typeface typeface = ((TextView) TestApp.row(list, R.id.tvUsername, chat).findViewById(R.id.tvUsername)).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Long-presses a chat and taps one of the actions its sheet offers.
     */
    static void action(RecyclerView list, String chat, int action) {
        TestApp.row(list, R.id.tvUsername, chat).performLongClick();
        TestApp.idle();
        // The sheet is taken as the latest dialog shown. Asserting the action is visible makes the
        // test fail here when the chat does not offer that action, not on a silent click.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(action).getVisibility());
        sheet.findViewById(action).performClick();
        TestApp.idle();
    }

    @Test
    public void lastMessageAndUnreadStateFollowNewMessages() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvChatList);
        // The group chat is listed first. Previews prefix the sender's first name, and a location
        // message shows the location_message string instead of its content.
        assertEquals(Arrays.asList("Release 2.1", "Bruno Keller"), TestApp.rows(list, R.id.tvUsername));
        assertEquals("Bruno: Shipping at noon.", message(list, "Release 2.1"));
        assertEquals("Alice: " + main.getString(R.string.location_message), message(list, "Bruno Keller"));
        assertFalse(bold(list, "Bruno Keller"));

        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            // Chat 100 is the one-to-one chat. A new message there moves it to the top and draws
            // its name bold.
            bruno.call("conf2SendMessage", 100, 1, "Lunch today?");
            TestApp.waitFor("the new message", () -> message(list, "Bruno Keller").equals("Bruno: Lunch today?"));
        }
        assertEquals(Arrays.asList("Bruno Keller", "Release 2.1"), TestApp.rows(list, R.id.tvUsername));
        assertTrue(bold(list, "Bruno Keller"));
        assertFalse(bold(list, "Release 2.1"));
    }

    static String time(RecyclerView list, String chat) {
        return ((TextView) TestApp.row(list, R.id.tvUsername, chat).findViewById(R.id.tvTime)).getText().toString();
    }

    @Test
    public void aNewMessageShowsItsTimeRightInAZoneWithDaylightSaving() throws Exception {
        TestApp.inDaylightSavingZone(() -> {
            MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
            TestApp.settle(300);
            RecyclerView list = (RecyclerView) main.findViewById(R.id.rvChatList);
            // The clock is read before and after the message arrives, so the later check holds
            // even if the minute turns over meanwhile.
            String before = new SimpleDateFormat("HH:mm").format(new Date());
            try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
                bruno.call("conf2SendMessage", 100, 1, "Lunch today?");
                TestApp.waitFor("the new message", () -> message(list, "Bruno Keller").equals("Bruno: Lunch today?"));
            }
            String after = new SimpleDateFormat("HH:mm").format(new Date());
            // The list shows the time elapsed since the message, 0m for one just received.
            assertEquals("0m", time(list, "Bruno Keller"));

            // Filtering with the search view rebuilds the rows, and the elapsed time must still
            // read 0m there.
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("bruno", false);
            TestApp.settle(300);
            assertEquals("0m", time(list, "Bruno Keller"));
            search.collapseActionView();
            TestApp.settle(300);

            // In the chat, the message shows the clock time it came at.
            TestApp.row(list, R.id.tvUsername, "Bruno Keller").performClick();
            Activity chat = TestApp.next().get();
            TestApp.settle(500);
            String shown = ((TextView) ChatTest.message(chat, "Lunch today?").findViewById(R.id.tvChatTime)).getText().toString();
            assertTrue(shown + " not " + before, shown.equals(before) || shown.equals(after));
        });
    }

    @Test
    public void leaveRejoinAndDeleteAGroupButNotOffline() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvChatList);

        // The peer is a member of the group and sees the leave and the rejoin, each with 1 as its
        // second parameter.
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            action(list, "Release 2.1", R.id.tvLeave);
            // A chat that was left shows the group_chat_left string as its preview until it is
            // rejoined.
            TestApp.waitFor("the chat left", () -> message(list, "Release 2.1").equals(main.getString(R.string.group_chat_left)));
            assertEquals(1, bruno.await("onConf2Leave").getInt(1));

            action(list, "Release 2.1", R.id.tvRejoin);
            TestApp.waitFor("the chat rejoined", () -> !message(list, "Release 2.1").equals(main.getString(R.string.group_chat_left)));
            assertEquals(1, bruno.await("onConf2Join").getInt(1));
        }

        // The active network is saved so it can be put back after the offline check.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, deleting is refused with the no_connection toast and both chats
        // stay listed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        action(list, "Release 2.1", R.id.tvDelete);
        assertEquals(main.getString(R.string.no_connection), TestApp.toast());
        TestApp.settle(500);
        assertEquals(2, list.getAdapter().getItemCount());

        // With the network back, the same delete goes through and only the one-to-one chat
        // remains.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        action(list, "Release 2.1", R.id.tvDelete);
        TestApp.waitFor("the chat deleted", () -> TestApp.rows(list, R.id.tvUsername).equals(Arrays.asList("Bruno Keller")));
    }
}
