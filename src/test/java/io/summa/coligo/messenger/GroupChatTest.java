/*
 * Robolectric tests that drive the messenger's screens end to end: a user logs in, creates chats
 * and groups, and works a group's info screen. Meanwhile, Peer sessions logged in as other users
 * wait for the server events each action should push, such as onConf2Start, onConf2NameUpdate or
 * onConf2Leave. The static helpers pick rows in the user list, read the snackbar, consume the chat
 * intent the app started and open the info screen from a chat's menu. The settle and idle calls
 * between steps let the main looper and network replies catch up before the next click or
 * assertion.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.CreateGroupActivity;
import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.ui.activity.AddUsersActivity;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.ui.activity.GroupInfoActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * New chats and groups, and a group's info: rename, add people, leave, delete, rejoin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GroupChatTest {

    @Rule
    public TestApp app = new TestApp();

    /**
     * Finds the row in the add-users list whose username text equals the given name and clicks
     * that row's inner holder view. It then idles so the selection is applied before the next pick
     * or button press.
     */
    static void pick(Activity screen, String user) {
        TestApp.row((RecyclerView) screen.findViewById(R.id.rvAddUsersRecycler), R.id.tvUsername, user)
                .findViewById(R.id.rlItemHolder).performClick();
        TestApp.idle();
    }

    /**
     * Returns null when no snackbar view exists, so callers can compare it with an expected
     * message or poll it until it appears.
     */
    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Waits until the application has a pending started activity, then consumes it, so a second
     * call sees the next one. It asserts that the activity is a ChatActivity and returns its
     * chat_room_id extra, or -1 if the extra is absent. The intent is only recorded, not run, so
     * tests start the chat themselves when they need its screen.
     */
    static int openedChat() {
        TestApp.waitFor("a chat to open", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getIntExtra("chat_room_id", -1);
    }

    /**
     * Opens the info screen through the chat's edit-group menu item. nextForResult yields the
     * activity the chat started for a result, and the 300 ms settle lets it load before the caller
     * reads its views.
     */
    static Activity groupInfo(ChatActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.menu_edit_group);
        Activity info = TestApp.nextForResult(chat);
        TestApp.settle(300);
        return info;
    }

    /**
     * Walks the create flow through three cases in order. No pick gives the no-members snackbar,
     * one pick opens a one-to-one chat and finishes the create screen, and two picks show the
     * group-name form and then open a group.
     */
    @Test
    public void newChatOnePickIsOneToOneSeveralMakeAGroupNoneIsRefused() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        main.findViewById(R.id.fabMain).performClick();
        Activity create = TestApp.next().get();
        assertTrue(create instanceof CreateGroupActivity);
        TestApp.settle(300);

        // Next is pressed before anyone is picked.
        create.findViewById(R.id.fabNext).performClick();
        TestApp.idle();
        assertEquals(create.getString(R.string.error_chat_no_members), snackbar(create));

        pick(create, "Carla Nunez");
        create.findViewById(R.id.fabNext).performClick();
        int oneToOne = openedChat();
        assertTrue(create.isFinishing());

        // The other user logs in before the group is made so its session receives the start event.
        try (Peer carla = Peer.login("carla.nunez", "carla-pass3")) {
            Activity again = TestApp.start(new Intent(main, CreateGroupActivity.class)).get();
            TestApp.settle(300);
            pick(again, "Carla Nunez");
            pick(again, "David Olsen");
            again.findViewById(R.id.fabNext).performClick();
            assertEquals(View.VISIBLE, again.findViewById(R.id.rlGroupInfoHolder).getVisibility());
            ((EditText) again.findViewById(R.id.etGroupName)).setText("Ops");
            again.findViewById(R.id.fabFinish).performClick();
            int group = openedChat();
            // The group must get a room id of its own, distinct from the one-to-one room made just
            // before.
            assertFalse(group == oneToOne);
            // The await is filtered on index 1, the room id, so an event for the earlier
            // one-to-one room is skipped. The group name arrives at index 2.
            JSONArray start = carla.await("onConf2Start", params -> params.getInt(1) == group);
            assertEquals(2, start.getInt(0));
            assertEquals("Ops", start.getString(2));
        }
    }

    /**
     * Logs in through signIn and next rather than logIn so the test keeps the main screen's
     * ActivityController and can pause, stop and later restart it.
     */
    @Test
    public void aGroupWithoutANameIsTitledWithItsMembers() throws Exception {
        LoginTest.signIn("alice.martin", "alice-pass1", true);
        TestApp.waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> main = TestApp.next();
        TestApp.settle(300);
        main.get().findViewById(R.id.fabMain).performClick();
        Activity create = TestApp.next().get();
        // The main screen is paused and stopped while the create screen sits on top, so the
        // restart below runs its resume path.
        main.pause().stop();
        TestApp.settle(300);
        pick(create, "Carla Nunez");
        pick(create, "David Olsen");
        create.findViewById(R.id.fabNext).performClick();
        // Finish is pressed with the group name field left empty.
        create.findViewById(R.id.fabFinish).performClick();
        int group = openedChat();
        ChatActivity chat = (ChatActivity) TestApp.start(new Intent(main.get(), ChatActivity.class).putExtra("chat_room_id", group)).get();
        // With no name, the title is the other members' names joined by a comma and a space.
        assertEquals("Carla Nunez, David Olsen", chat.getSupportActionBar().getTitle().toString());

        // Back on the main screen, the chat list shows the same title.
        main.restart().resume();
        TestApp.idle();
        assertTrue(TestApp.rows((RecyclerView) main.get().findViewById(R.id.rvChatList), R.id.tvUsername).contains("Carla Nunez, David Olsen"));
    }

    /**
     * Room "Release 2.1" comes from the server's data; the first peer is a member and should see
     * the rename.
     */
    @Test
    public void renameAndAddPeopleToAGroup() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2");
             Peer bea = Peer.login("bea.lund", "bea-pass5")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Release 2.1");
            Activity info = groupInfo(chat);
            assertTrue(info instanceof GroupInfoActivity);
            ((EditText) info.findViewById(R.id.etGroupInfoName)).setText("Release 2.2");
            info.findViewById(R.id.btnGroupInfoRename).performClick();
            // Other members learn of the rename through onConf2NameUpdate, with the new name at
            // index 2.
            JSONArray renamed = bruno.await("onConf2NameUpdate");
            assertEquals("Release 2.2", renamed.getString(2));

            info.findViewById(R.id.btnGroupInfoAddUsers).performClick();
            // The add screen is started for a result from the info screen, so its outcome only
            // reaches the info screen through returnResult once it finishes.
            Activity add = TestApp.nextForResult(info);
            assertTrue(add instanceof AddUsersActivity);
            TestApp.settle(300);
            pick(add, "bea Lund");
            add.findViewById(R.id.fabFinish).performClick();
            // The added user's session gets onConf2Start for room 101, the id this group has in
            // the server data.
            assertEquals(101, bea.await("onConf2Start").getInt(1));
            TestApp.waitFor("the people added", add::isFinishing);
            TestApp.returnResult(info, add);
            TestApp.settle(300);
            assertTrue(TestApp.rows((RecyclerView) info.findViewById(R.id.rvGroupInfoMembers), R.id.tvName).contains("bea Lund"));

            // Backing out of the info screen returns to the chat, which must stay open and take
            // the new name as its title.
            info.onBackPressed();
            TestApp.returnResult(chat, info);
            assertFalse(chat.isFinishing());
            assertEquals("Release 2.2", chat.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void leaveThenRejoinFromTheChatMenu() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Release 2.1");
            Activity info = groupInfo(chat);
            info.findViewById(R.id.btnGroupInfoLeave).performClick();
            // The remaining member gets onConf2Leave, with 1 at index 1.
            assertEquals(1, bruno.await("onConf2Leave").getInt(1));
            TestApp.waitFor("the info screen to close", info::isFinishing);
            TestApp.returnResult(chat, info);
            // Leaving finishes the chat as well as the info screen, once the info screen's result
            // is passed back.
            assertTrue(chat.isFinishing());

            // Starting the chat again from its own intent shows it as a left chat, with the rejoin
            // banner visible.
            ChatActivity left = (ChatActivity) TestApp.start(chat.getIntent()).get();
            TestApp.settle(500);
            assertEquals(View.VISIBLE, left.findViewById(R.id.llRejoinChat).getVisibility());
            shadowOf(left).clickMenuItem(R.id.menu_join_group);
            assertEquals(1, bruno.await("onConf2Join").getInt(1));
            // After the join event, the banner must go and the send box must show again.
            TestApp.waitFor("the banner to go", () -> left.findViewById(R.id.llRejoinChat).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, left.findViewById(R.id.rlSendWrapper).getVisibility());
        }
    }

    @Test
    public void addingPeopleToAOneToOneChatMakesANewGroup() throws Exception {
        try (Peer carla = Peer.login("carla.nunez", "carla-pass3")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            Activity info = groupInfo(chat);
            info.findViewById(R.id.btnGroupInfoAddUsers).performClick();
            Activity add = TestApp.nextForResult(info);
            TestApp.settle(300);
            // Pressing next with no new pick shows no_new_members_added instead of going on.
            add.findViewById(R.id.fabNext).performClick();
            TestApp.idle();
            assertEquals(add.getString(R.string.no_new_members_added), snackbar(add));
            pick(add, "Carla Nunez");
            add.findViewById(R.id.fabNext).performClick();
            ((EditText) add.findViewById(R.id.etGroupName)).setText("Lunch plans");
            add.findViewById(R.id.fabFinish).performClick();

            int group = openedChat();
            JSONArray start = carla.await("onConf2Start", params -> params.getInt(1) == group);
            assertEquals("Lunch plans", start.getString(2));
            // Making the group finishes the add, info and one-to-one chat screens in turn, each
            // through the result passed up the chain.
            TestApp.returnResult(info, add);
            assertTrue(info.isFinishing());
            TestApp.returnResult(chat, info);
            assertTrue(chat.isFinishing());

            // The new group lists each member once, the own user too.
            ChatActivity opened = (ChatActivity) TestApp.start(new Intent(chat, ChatActivity.class).putExtra("chat_room_id", group)).get();
            List<String> members = TestApp.rows((RecyclerView) groupInfo(opened).findViewById(R.id.rvGroupInfoMembers), R.id.tvName);
            // Sorting makes the check independent of row order.
            Collections.sort(members);
            assertEquals(Arrays.asList("Alice Martin", "Bruno Keller", "Carla Nunez"), members);
        }
    }

    @Test
    public void deleteAChatFromItsInfo() throws Exception {
        ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Release 2.1");
        Activity info = groupInfo(chat);
        info.findViewById(R.id.btnGroupInfoDelete).performClick();
        TestApp.waitFor("the info screen to close", info::isFinishing);
        TestApp.returnResult(chat, info);
        assertTrue(chat.isFinishing());
        try (Peer alice = Peer.login("alice.martin", "alice-pass1")) {
            // A fresh session for the same user lists all rooms; the JSON text of the first result
            // param must no longer contain room 101.
            assertFalse(alice.call("conf2GetAllRooms").getJSONArray(0).toString().contains("\"room_id\":101"));
        }
    }

    @Test
    public void aParticipantsPresenceRedrawsTheChat() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        Activity create = TestApp.start(new Intent(main, CreateGroupActivity.class)).get();
        TestApp.settle(300);
        pick(create, "Carla Nunez");
        pick(create, "Bruno Keller");
        create.findViewById(R.id.fabNext).performClick();
        ((EditText) create.findViewById(R.id.etGroupName)).setText("Ops");
        create.findViewById(R.id.fabFinish).performClick();
        int group = openedChat();
        Activity chat = TestApp.start(new Intent(main, ChatActivity.class).putExtra("chat_room_id", group)).get();
        TestApp.settle(300);

        // This peer is not in try-with-resources because closing it partway through is the event
        // under test.
        Peer bruno = Peer.login("bruno.keller", "bruno-pass2");
        bruno.call("conf2SendMessage", group, 1, "Here");
        TestApp.waitFor("Bruno's message", () -> ChatTest.texts(chat).contains("Here"));
        View avatar = ChatTest.message(chat, "Here").findViewById(R.id.ivAvatar);
        // The avatar background's source drawable shows presence: green while the sender is
        // connected.
        TestApp.waitFor("Bruno online", () -> shadowOf(avatar.getBackground()).getCreatedFromResId() == R.drawable.presence_circle_green);
        bruno.close();
        // The message row and avatar are looked up again because the redraw may bind a different
        // view to the row.
        TestApp.waitFor("Bruno offline", () -> shadowOf(ChatTest.message(chat, "Here").findViewById(R.id.ivAvatar)
                .getBackground()).getCreatedFromResId() == R.drawable.presence_circle_gray);
    }

    @Test
    public void aLeaveNoticeStandsBetweenTheMessagesAroundItInAZoneWithDaylightSaving() throws Exception {
        // The whole test runs inside TestApp.inDaylightSavingZone.
        TestApp.inDaylightSavingZone(() -> {
            MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
            TestApp.settle(300);
            try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2");
                 Peer carla = Peer.login("carla.nunez", "carla-pass3")) {
                bruno.call("conf2SendMessage", 101, 1, "Before the break");
                // The notice's time is cut to whole seconds.
                TestApp.settle(1100);
                // The second peer leaves room 101 between two messages from the first peer, so the
                // leave notice's time falls between theirs.
                carla.call("conf2Leave", 101);
                TestApp.settle(300);
                bruno.call("conf2SendMessage", 101, 1, "After the break");
                TestApp.settle(300);
            }
            TestApp.row((RecyclerView) main.findViewById(R.id.rvChatList), R.id.tvUsername, "Release 2.1").performClick();
            Activity chat = TestApp.next().get();
            TestApp.settle(500);
            // Rows are read from both the message text and the notice text, so messages and
            // notices come back as one list in display order. Only the last three rows are
            // checked.
            List<String> rows = TestApp.rows(ChatTest.messages(chat), R.id.chat_message_edit_text, R.id.notification_text);
            assertEquals(Arrays.asList("Before the break", "Carla Nunez left the group", "After the break"),
                    rows.subList(rows.size() - 3, rows.size()));
        });
    }
}
