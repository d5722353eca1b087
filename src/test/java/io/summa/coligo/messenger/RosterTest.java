/*
 * Drives the contacts tab of the main screen: group membership and live presence, favourites
 * changed from a row's long-press actions or through the library API, dialling, a contact's
 * profile, and opening or creating a one-to-one chat. Rows are found by reading the text of the
 * RecyclerView's children, where a group header is any text equal to its own upper case. The tall
 * screen qualifier gives the list room to lay out its rows as children. Effects on the server are
 * confirmed through Peer sessions that query it directly.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The contacts tab: groups with live presence, favourites, a contact's profile and a chat with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class RosterTest {

    @Rule
    public TestApp app = new TestApp();

    static RecyclerView contacts(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.vpTabs)).setCurrentItem(0, false);
        TestApp.settle(300);
        return (RecyclerView) main.findViewById(R.id.rvRoster);
    }

    /**
     * The members shown under a group's header.
     */
    static List<String> group(RecyclerView list, String name) {
        // Each child gives either its group header or its contact name, whichever view it holds.
        List<String> rows = TestApp.rows(list, R.id.tvGroupName, R.id.tvUsername);
        // If the header is missing, indexOf gives -1 and start becomes 0, so the result is the
        // rows before the first header.
        int start = rows.indexOf(name) + 1;
        int end = start;
        // A name written entirely in upper case would be taken as a header and end the group. For
        // example, with [FAVOURITES, Bruno Keller, DEVELOPMENT, ...], group "FAVOURITES" has start
        // 1 and stops at index 2, giving [Bruno Keller].
        while (end < rows.size() && !rows.get(end).equals(rows.get(end).toUpperCase())) {
            end++;
        }
        // subList returns a view over rows, which this call builds fresh each time.
        return rows.subList(start, end);
    }

    /**
     * A contact's row in a group: its index among all rows.
     */
    static View member(RecyclerView list, String groupName, String user) {
        List<String> rows = TestApp.rows(list, R.id.tvGroupName, R.id.tvUsername);
        // The search starts at the group's header because one contact can appear in several
        // groups, as Carla does under DEVELOPMENT and SUPPORT.
        int start = rows.indexOf(groupName);
        // An index into rows equals a child index only while every child holds one of the two text
        // views, since rows skips children that hold neither.
        return list.getChildAt(rows.subList(start, rows.size()).indexOf(user) + start);
    }

    @Test
    public void groupsFollowPresenceFromOtherClients() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = contacts(main);
        assertEquals(Arrays.asList("Bruno Keller"), group(list, "FAVOURITES"));
        // Names sort regardless of case, so "bea Lund" comes before "Bruno Keller".
        assertEquals(Arrays.asList("bea Lund", "Bruno Keller", "Carla Nunez"), group(list, "DEVELOPMENT"));
        assertEquals(Arrays.asList("Carla Nunez", "David Olsen"), group(list, "SUPPORT"));
        assertEquals(Arrays.asList(), group(list, "ONLINE"));

        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2");
             Peer bea = Peer.login("bea.lund", "bea-pass5")) {
            // Presence of the two peers reaches the app over the network, hence the wait.
            TestApp.waitFor("both online", () -> group(list, "ONLINE").size() == 2);
            // Sorted as the roster sorts names, whatever their case.
            assertEquals(Arrays.asList("bea Lund", "Bruno Keller"), group(list, "ONLINE"));
            assertEquals(main.getString(R.string.presence_online),
                    ((TextView) member(list, "DEVELOPMENT", "Bruno Keller").findViewById(R.id.tvPresenceMessage)).getText().toString());
        }
        // Closing both sockets at the end of the try block must take both users out of ONLINE.
        TestApp.waitFor("both offline", () -> group(list, "ONLINE").isEmpty());
    }

    @Test
    public void favourAndUnfavourFromARowsActions() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = contacts(main);

        View carla = member(list, "DEVELOPMENT", "Carla Nunez");
        // A long press reveals the row's actions, and settle lets them appear before the star is
        // clicked.
        assertTrue(carla.performLongClick());
        TestApp.settle(300);
        carla.findViewById(R.id.ivStar).performClick();
        TestApp.waitFor("Carla among the favourites", () -> group(list, "FAVOURITES").contains("Carla Nunez"));

        View bruno = member(list, "FAVOURITES", "Bruno Keller");
        assertTrue(bruno.performLongClick());
        TestApp.settle(300);
        bruno.findViewById(R.id.ivStar).performClick();
        TestApp.waitFor("Bruno out of the favourites", () -> !group(list, "FAVOURITES").contains("Bruno Keller"));
        assertEquals(Arrays.asList("Carla Nunez"), group(list, "FAVOURITES"));
        // The library's own form tells the screen, which shows the new favourite.
        LibService.getApiInstance().getRosterManager().addMembersToFavouriteGroup(4);
        TestApp.waitFor("David among the favourites", () -> group(list, "FAVOURITES").contains("David Olsen"));

        // The server keeps it: another session of Alice gets the same favourites.
        try (Peer alice = Peer.login("alice.martin", "alice-pass1")) {
            // getRoster2's first param is a JSON text; its roster array holds each group with
            // group_ID and group_members.
            JSONArray groups = new JSONObject(alice.call("getRoster2", JSONObject.NULL).getString(0)).getJSONArray("roster");
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).getInt("group_ID") == 1) {
                    // Carla (3) and David (4), in that order, with Bruno gone, as the server
                    // stored them.
                    assertEquals("[3,4]", groups.getJSONObject(i).getJSONArray("group_members").toString());
                }
            }
        }
    }

    @Test
    public void callFromAContactsRowDialsTheirNumber() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = contacts(main);
        // Each pair holds a contact name and the dial URI its call button must produce.
        for (String[] contact : new String[][] {{"Carla Nunez", "tel:1003"}, {"David Olsen", "tel:1004"}}) {
            View row = member(list, "SUPPORT", contact[0]);
            assertTrue(row.performLongClick());
            TestApp.settle(300);
            row.findViewById(R.id.make_call_btn).performClick();
            // getNextStartedActivity pops the intent, so each loop pass sees only its own dial
            // intent.
            Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(contact[1], dial.getDataString());
        }
    }

    @Test
    public void aContactsProfileAndAChatWithThem() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = contacts(main);

        member(list, "SUPPORT", "Carla Nunez").findViewById(R.id.ivAvatarImage).performClick();
        Activity profile = TestApp.next().get();
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("Carla Nunez", ((TextView) profile.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals("carla.nunez@example.org", ((TextView) profile.findViewById(R.id.tvProfileEmail)).getText().toString());
        assertEquals("1003", ((TextView) profile.findViewById(R.id.tvProfileSipPhone)).getText().toString());
        profile.finish();

        // Bruno already has a one-to-one chat with Alice: room 100.
        member(list, "FAVOURITES", "Bruno Keller").findViewById(R.id.rvItemHolder).performClick();
        // The chat's room is looked up over the network, so the test waits with peek, which leaves
        // the intent queued, and then pops it.
        TestApp.waitFor("the chat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(100, chat.getIntExtra("chat_room_id", -1));

        // With Carla there is none yet: the server makes one.
        member(list, "DEVELOPMENT", "Carla Nunez").findViewById(R.id.rvItemHolder).performClick();
        TestApp.waitFor("the new chat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        int room = chat.getIntExtra("chat_room_id", -1);
        // The new room must be neither Bruno's room 100 nor missing from the intent.
        assertFalse(room == 100 || room == -1);
        try (Peer carla = Peer.login("carla.nunez", "carla-pass3")) {
            // Carla's own room list must contain the new room, proving the server created it.
            assertTrue(carla.call("conf2GetAllRooms").getJSONArray(0).toString().contains("\"room_id\":" + room));
        }
    }

    @Test
    public void leavingBeforeANewChatIsMadeOpensNothing() throws Exception {
        LoginTest.signIn("alice.martin", "alice-pass1", true);
        TestApp.waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> screen = TestApp.next();
        // The screen is torn down right after the click, before the server's reply can reach it.
        member(contacts((MainActivity) screen.get()), "DEVELOPMENT", "Carla Nunez").findViewById(R.id.rvItemHolder).performClick();
        screen.pause().stop().destroy();
        // settle gives the reply time to arrive after the screen is gone.
        TestApp.settle(1000);
        try (Peer carla = Peer.login("carla.nunez", "carla-pass3")) {
            // Carla's room count, as the server reports it, must be exactly 2.
            assertEquals(2, carla.call("conf2GetAllRooms").getJSONArray(0).length());
        }
        // Once the screen is destroyed, the late reply must not start a chat screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
