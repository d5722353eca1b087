/*
 * Drives the chat screen under Robolectric against the server, with a Peer session as the other
 * party. chatScreen logs in, opens a chat from the chat list and returns the ActivityController,
 * so tests can pause, stop, destroy or restart the screen; openChat unwraps it. send types into
 * the input and taps the send button, while texts and message read rows by their message text. The
 * last tests count presence listeners in library state through reflection and build a
 * MorphingButton directly.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.views.MorphingButton;
import io.summa.summoji.ui.SummojiSpan;
import io.summa.lib.detail.BaseManager;
import io.summa.summoji.ui.SummojiTextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat screen: history, sending and receiving text with its states, copy, emoji, the draft,
 * older messages, the missed-message bar, the offline state, a new intent for a chat that is gone,
 * and the listeners a closed chat leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChatTest {

    @Rule
    public TestApp app = new TestApp();

    /**
     * Logs in and opens a chat from the chat list.
     */
    static ChatActivity openChat(String username, String password, String chat) throws Exception {
        return (ChatActivity) chatScreen(username, password, chat).get();
    }

    /**
     * Settling after the tap gives the chat screen time to load its history before tests read it.
     */
    static ActivityController<? extends Activity> chatScreen(String username, String password, String chat) throws Exception {
        MainActivity main = LoginTest.logIn(username, password);
        TestApp.settle(300);
        TestApp.row((RecyclerView) main.findViewById(R.id.rvChatList), R.id.tvUsername, chat).performClick();
        ActivityController<? extends Activity> screen = TestApp.next();
        TestApp.settle(500);
        return screen;
    }

    static EditText input(Activity chat) {
        // The input is looked up inside rlSendWrapper because message rows use the same view id
        // for their text.
        return (EditText) chat.findViewById(R.id.rlSendWrapper).findViewById(R.id.chat_message_edit_text);
    }

    static RecyclerView messages(Activity chat) {
        return (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
    }

    /**
     * Types the text and taps the send button.
     */
    static void send(Activity chat, String text) {
        input(chat).setText(text);
        View button = chat.findViewById(R.id.mbSend);
        // The tap is sent as raw touch events, a down and then an up at (1, 1), as a finger would
        // make it, not through performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        TestApp.idle();
    }

    static List<String> texts(Activity chat) {
        return TestApp.rows(messages(chat), R.id.chat_message_edit_text);
    }

    static View message(Activity chat, String text) {
        return TestApp.row(messages(chat), R.id.chat_message_edit_text, text);
    }

    @Test
    public void historyTitleAndTextBothWaysWithStates() throws Exception {
        // The peer logs in first so it is online to receive what is sent and to answer with
        // message states.
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = openChat("alice.martin", "alice-pass1", "Bruno Keller");
            assertEquals("Bruno Keller", ((AppCompatActivity) chat).getSupportActionBar().getTitle().toString());
            assertEquals(Arrays.asList("Morning Bruno, got a minute?", "Sure, call me."), texts(chat));

            // The text ends with one emoji as a surrogate pair. It must reach the peer unchanged
            // and show in the list as exactly one SummojiSpan.
            send(chat, "See you at noon \uD83D\uDE00");
            // The third parameter of onConf2Message is the message object, holding msg_data and
            // msg_id.
            JSONObject received = bruno.await("onConf2Message").getJSONObject(2);
            assertEquals("See you at noon \uD83D\uDE00", received.getString("msg_data"));
            assertTrue(input(chat).getText().toString().isEmpty());
            // The emoji shows as an image.
            CharSequence shown = ((TextView) message(chat, "See you at noon \uD83D\uDE00")
                    .findViewById(R.id.chat_message_edit_text)).getText();
            assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), SummojiSpan.class).length);

            // Bruno reads it: Alice's message turns to seen.
            bruno.call("conf2SetMessageState", received.getInt("msg_id"), 2);
            // The status icon is matched by the resource it was made from, and paper_plane_blue
            // marks the seen state.
            TestApp.waitFor("the seen state", () -> shadowOf(((ImageView) message(chat, "See you at noon \uD83D\uDE00")
                    .findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId() == R.drawable.paper_plane_blue);

            // Bruno writes: it appears, and Bruno learns it was seen.
            int sent = bruno.call("conf2SendMessage", 100, 1, "On my way").getJSONObject(0).getInt("msg_id");
            TestApp.waitFor("the new message", () -> texts(chat).contains("On my way"));
            bruno.await("onConf2MessageState", params -> params.getInt(1) == sent && params.getInt(2) == 2);
        }
    }

    @Test
    public void copyAMessagesText() throws Exception {
        ChatActivity chat = openChat("alice.martin", "alice-pass1", "Bruno Keller");
        // Long-pressing the message body opens its menu, and copying puts the exact text on the
        // clipboard and closes the menu.
        message(chat, "Sure, call me.").findViewById(R.id.chat_content_holder).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.llCopyMessage).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sure, call me.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(menu.isShowing());
    }

    @Test
    public void theDraftIsKeptWhenLeavingAndComingBack() throws Exception {
        ActivityController<? extends Activity> screen = chatScreen("alice.martin", "alice-pass1", "Release 2.1");
        // The draft is kept when the screen is left with back and destroyed. A new screen started
        // from the same intent must show it in the input again.
        input(screen.get()).setText("Half-written thought");
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        ActivityController<? extends Activity> again = TestApp.start(screen.getIntent());
        assertEquals("Half-written thought", input(again.get()).getText().toString());
    }

    @Test
    public void olderMessagesOnSwipeAndTheMissedMessageBar() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            // Thirty messages are sent to chat 101 before it opens; with its two earlier messages
            // that makes 32. The screen loads the latest 20 first, and onRefresh, the swipe
            // handler, fetches the rest.
            for (int i = 1; i <= 30; i++) {
                bruno.call("conf2SendMessage", 101, 1, "Note " + i);
            }
            ChatActivity chat = openChat("alice.martin", "alice-pass1", "Release 2.1");
            TestApp.waitFor("the latest 20", () -> messages(chat).getAdapter().getItemCount() == 20);
            chat.onRefresh();
            TestApp.waitFor("older messages", () -> messages(chat).getAdapter().getItemCount() == 32);

            // Once the list is scrolled to the oldest message, a new one arrives out of view, so
            // the bar shows a count of 1.
            messages(chat).scrollToPosition(0);
            TestApp.settle(300);
            View bar = chat.findViewById(R.id.llMissedMessagesHolder);
            assertEquals(View.GONE, bar.getVisibility());
            bruno.call("conf2SendMessage", 101, 1, "Are you reading?");
            TestApp.waitFor("the missed-message bar", () -> bar.getVisibility() == View.VISIBLE);
            assertEquals("1 " + chat.getString(R.string.new_message),
                    ((TextView) chat.findViewById(R.id.tvMissedMessages)).getText().toString());
            // Tapping the bar hides it and brings the new message into the list.
            bar.performClick();
            TestApp.settle(300);
            assertEquals(View.GONE, bar.getVisibility());
            assertTrue(texts(chat).contains("Are you reading?"));
        }
    }

    @Test
    public void offlineTheBannerShowsAndSendingStopsUntilTheServerReturns() throws Exception {
        ActivityController<? extends Activity> screen = chatScreen("alice.martin", "alice-pass1", "Bruno Keller");
        Activity chat = screen.get();
        TextView banner = (TextView) chat.findViewById(R.id.no_connection_error);
        assertEquals(View.GONE, banner.getVisibility());
        // restartServer runs the block while the server is unavailable. In that time the banner
        // shows, send is disabled and the image button is not clickable.
        app.restartServer(() -> {
            TestApp.waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
            assertEquals(chat.getString(R.string.no_connection), banner.getText().toString());
            assertFalse(chat.findViewById(R.id.mbSend).isEnabled());
            assertFalse(chat.findViewById(R.id.chat_image_send_button).isClickable());
        });
        // Coming back to the screen connects again.
        screen.pause().resume();
        // Send is enabled again once the banner hides.
        TestApp.waitFor("the connection back", () -> banner.getVisibility() == View.GONE);
        assertTrue(chat.findViewById(R.id.mbSend).isEnabled());
    }

    @Test
    public void aNewIntentForAChatThatIsGoneClosesTheScreen() throws Exception {
        ActivityController<? extends Activity> screen = chatScreen("alice.martin", "alice-pass1", "Bruno Keller");
        // 999 is a room id the user has no chat with, so the new intent makes the screen finish.
        screen.newIntent(new Intent(screen.getIntent()).putExtra(ChatActivity.CHAT_ROOM_ID, 999));
        assertTrue(screen.get().isFinishing());
    }

    static int presenceListeners() throws Exception {
        // Reads the private subscriber list of the presence manager through reflection, since no
        // public accessor is used for its size.
        Field list = BaseManager.class.getDeclaredField("mSubscriberList");
        list.setAccessible(true);
        return ((List<?>) list.get(LibService.getApiInstance().getPresenceManager())).size();
    }

    @Test
    public void aClosedChatStopsListeningForPresence() throws Exception {
        ActivityController<? extends Activity> screen = chatScreen("alice.martin", "alice-pass1", "Bruno Keller");
        screen.pause().stop().destroy();
        // The count after one open-and-close cycle is the baseline. Three more cycles must leave
        // it unchanged, so each closed screen removes every presence listener it added.
        int listeners = presenceListeners();
        for (int i = 0; i < 3; i++) {
            TestApp.start(screen.getIntent()).pause().stop().destroy();
        }
        assertEquals(listeners, presenceListeners());
    }

    @Test
    public void aSendButtonWithPlainShapesChangesShapeToo() {
        // The button is built from an attribute set that gives it two drawables, one for each
        // state.
        MorphingButton button = new MorphingButton(TestApp.context(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.first_state, "@drawable/ic_check")
                .addAttribute(R.attr.second_state, "@drawable/ic_cancel").build());
        // Morphing into the second state must make the second drawable the very background object.
        button.morphInto(MorphingButton.State.SECOND);
        assertSame(button.getSecondDrawable(), button.getBackground());
    }
}
