/*
 * Drives the logged-in main screen under Robolectric and checks several parts of it: the
 * three-page tab pager, the no-connection banner, and the drawer header's name, presence and
 * unread badge. It also checks the search box in each tab and the profile, settings and about
 * screens opened from the drawer. Each test logs Alice in through LoginTest.logIn, and several
 * bring in Bruno through Peer, whose server calls and awaited events show what reached or came
 * from another client. Server replies arrive asynchronously, so every check after an action goes
 * through TestApp.settle or TestApp.waitFor rather than asserting at once.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.AboutActivity;
import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.activity.SettingsActivity;
import io.summa.lib.helper.PresenceController;
import io.summa.lib.model.realm.Presence;
import io.summa.server.SummaServer;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen: its tabs, the connection banner, the drawer (own user, presence, profile,
 * settings, about) and the search of each tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainScreenTest {

    /**
     * JUnit builds a new rule for each test; theBannerFollowsTheConnection also calls its
     * restartServer.
     */
    @Rule
    public TestApp app = new TestApp();

    /**
     * Every header lookup in these tests (name, avatar, presence spinner, presence message) goes
     * through header view index 0.
     */
    static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /**
     * Opens the drawer and taps one of its items; what it opens comes once the drawer is closed.
     */
    static Activity fromDrawer(MainActivity main, int item) throws Exception {
        // The drawer is opened before the menu action runs, and settle(500) gives the opening time
        // to finish.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        TestApp.settle(500);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The activity start is only recorded after the drawer has closed, so the test polls the
        // application's started-activity queue instead of checking it straight away.
        TestApp.waitFor("the screen from the drawer",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Pops the intent that peek saw, so it is not left in the queue for later checks; the
        // activity returned is the one TestApp.nextForResult(main) gives.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return TestApp.nextForResult(main);
    }

    @Test
    public void tabsAndTheOwnUserInTheDrawer() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vpTabs);
        // Three pages, and the middle one (index 1) is the start page; searchInEachTabAndBack
        // finds the chat list there without switching, contacts at 0 and calls at 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View tabs = main.findViewById(R.id.ntb_horizontal);
        // Tab strip children are in page order, so child 1 being selected matches page 1, and
        // clicking child 2 must move the pager to page 2.
        assertTrue(((android.view.ViewGroup) tabs).getChildAt(1).isSelected());
        ((android.view.ViewGroup) tabs).getChildAt(2).performClick();
        TestApp.settle(300);
        assertEquals(2, pager.getCurrentItem());

        // The header name is the display name in capitals, and a fresh login shows a green
        // presence circle behind the avatar.
        assertEquals(View.GONE, main.findViewById(R.id.no_connection_error).getVisibility());
        assertEquals("ALICE MARTIN", ((TextView) header(main).findViewById(R.id.tvUsername)).getText().toString());
        View avatar = header(main).findViewById(R.id.ivAvatarImage);
        assertEquals(R.drawable.presence_circle_green, shadowOf(avatar.getBackground()).getCreatedFromResId());
        // Nothing unread yet; a message from Bruno shows the badge.
        assertEquals(View.GONE, main.findViewById(R.id.ivBadge).getVisibility());
        // try-with-resources closes Bruno's session even when the wait below times out.
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            // Conversation 100, message type 1 and the text; the badge must turn visible once
            // Alice's client gets it.
            bruno.call("conf2SendMessage", 100, 1, "Are you there?");
            TestApp.waitFor("the unread badge", () -> main.findViewById(R.id.ivBadge).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theBannerFollowsTheConnection() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TextView banner = (TextView) main.findViewById(R.id.no_connection_error);
        // The banner checks run inside the callback, while the server restarts, so they see the
        // disconnected state.
        app.restartServer(() -> {
            TestApp.waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.no_connection), banner.getText().toString());
        });
        // The network comes back: the app connects and logs in again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.waitFor("connecting", () -> main.getString(R.string.connecting).equals(banner.getText().toString()));
        TestApp.waitFor("the banner to go", () -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void presenceAndItsMessageReachOtherClients() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            TestApp.settle(300);
            Spinner spinner = (Spinner) header(main).findViewById(R.id.sPresence);
            // The position comes from the same PresenceController mapping the app uses, so the
            // test does not depend on the spinner's item order.
            spinner.setSelection(PresenceController.getPositionMappingFromPresence(Presence.AWAY));
            TestApp.settle(300);
            // Bruno receives presenceUpdate with params [1, presence, message]; index 0 is checked
            // to be 1 and index 1 the new presence.
            JSONArray update = bruno.await("presenceUpdate");
            assertEquals(1, update.getInt(0));
            assertEquals(Presence.AWAY, update.getInt(1));

            EditText message = (EditText) header(main).findViewById(R.id.etPresenceMessage);
            message.setText("At lunch");
            // The message is submitted as the keyboard's Done action would do it.
            message.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Waits for the update whose third param carries the text, skipping earlier
            // presenceUpdates; presence must still be AWAY, so sending a message keeps the chosen
            // presence.
            update = bruno.await("presenceUpdate", params -> "At lunch".equals(params.optString(2)));
            assertEquals(Presence.AWAY, update.getInt(1));
            // Once sent, the field empties and the spinner's header text ends in " - At lunch"
            // after the presence label.
            TestApp.waitFor("the field to clear", () -> message.getText().length() == 0);
            TestApp.settle(200);
            assertTrue(((TextView) spinner.getSelectedView().findViewById(R.id.tvPresenceSpinnerHeader))
                    .getText().toString().endsWith(" - At lunch"));
        }
    }

    @Test
    public void searchInEachTabAndBack() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        TestApp.settle(500);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vpTabs);
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_action_search);

        // Chats: "Release 2.1" has Carla among its members.
        RecyclerView chats = (RecyclerView) main.findViewById(R.id.rvChatList);
        // The action view is expanded before the query is set; setQuery with false filters as the
        // text changes, without submitting.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("carl", false);
        TestApp.settle(300);
        // Chat search matches members too: "carl" finds "Release 2.1" through Carla, though the
        // title doesn't contain it.
        assertEquals(Arrays.asList("Release 2.1"), TestApp.rows(chats, R.id.tvUsername));
        search.collapseActionView();
        TestApp.settle(300);
        // Collapsing the search restores the full list, two chats for Alice.
        assertEquals(2, chats.getAdapter().getItemCount());

        // Contacts.
        pager.setCurrentItem(0, false);
        TestApp.settle(300);
        RecyclerView contacts = (RecyclerView) main.findViewById(R.id.rvRoster);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("carl", false);
        TestApp.settle(300);
        assertEquals(Arrays.asList("Carla Nunez"), TestApp.rows(contacts, R.id.tvUsername));
        search.collapseActionView();
        TestApp.settle(300);
        // With the filter gone, group headers such as FAVOURITES appear again.
        assertTrue(TestApp.rows(contacts, R.id.tvGroupName).contains("FAVOURITES"));

        // Calls, with a capital letter in the query.
        pager.setCurrentItem(2, false);
        TestApp.settle(300);
        RecyclerView calls = (RecyclerView) main.findViewById(R.id.rvCallHistoryList);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Carl", false);
        TestApp.settle(300);
        // "Carl" with a capital still matches, so the call history search ignores case.
        assertEquals(Arrays.asList("Carla Nunez"), TestApp.rows(calls, R.id.tvUsername));
        search.collapseActionView();
        TestApp.settle(300);
        // Collapsing brings back the call history's group headers, among them the missed-calls
        // one.
        assertTrue(TestApp.rows(calls, R.id.tvGroupName).contains(main.getString(R.string.call_missed)));
    }

    @Test
    public void ownProfileFromTheDrawer() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        Activity profile = fromDrawer(main, R.id.nav_profile);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("Alice Martin", ((TextView) profile.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals("alice.martin@example.org", ((TextView) profile.findViewById(R.id.tvProfileEmail)).getText().toString());
        // The SIP phone field shows Alice's extension, 1001.
        assertEquals("1001", ((TextView) profile.findViewById(R.id.tvProfileSipPhone)).getText().toString());
    }

    @Test
    public void settingsAreKeptAndTheCacheCleared() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        Activity settings = fromDrawer(main, R.id.nav_settings);
        assertTrue(settings instanceof SettingsActivity);
        TestApp.settle(200);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.rvSettings);
        Switch vibration = (Switch) TestApp.row(list, R.id.settings_textView_title,
                settings.getString(R.string.settings_notification_vibration)).findViewById(R.id.settings_switch);
        View outgoingRow = TestApp.row(list, R.id.settings_textView_title,
                settings.getString(R.string.settings_outgoing_messages_sound));
        Switch outgoing = (Switch) outgoingRow.findViewById(R.id.settings_switch);
        // Alice's starting values: vibration on, outgoing message sound off; each click below
        // flips one of them.
        assertTrue(vibration.isChecked());
        assertFalse(outgoing.isChecked());
        vibration.performClick();
        outgoing.performClick();
        // A switch row that the list takes for another item leaves its first item's setting.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(outgoingRow), 3);

        // Clearing the cache must delete files in the app's cache directory, such as this empty
        // picture.png.
        File cached = new File(settings.getCacheDir(), "picture.png");
        assertTrue(cached.createNewFile());
        TestApp.row(list, R.id.settings_textView_title, settings.getString(R.string.settings_clear_cache_title)).performClick();
        assertFalse(cached.exists());
        settings.finish();

        // A fresh SettingsActivity reads the stored values: vibration off and outgoing sound on,
        // so the rebind to position 3 above changed nothing.
        Activity again = TestApp.start(new Intent(main, SettingsActivity.class)).get();
        TestApp.settle(200);
        RecyclerView list2 = (RecyclerView) again.findViewById(R.id.rvSettings);
        assertFalse(((Switch) TestApp.row(list2, R.id.settings_textView_title,
                again.getString(R.string.settings_notification_vibration)).findViewById(R.id.settings_switch)).isChecked());
        assertTrue(((Switch) TestApp.row(list2, R.id.settings_textView_title,
                again.getString(R.string.settings_outgoing_messages_sound)).findViewById(R.id.settings_switch)).isChecked());
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        Activity about = fromDrawer(main, R.id.nav_about);
        assertTrue(about instanceof AboutActivity);
        assertEquals(main.getString(R.string.app_name), ((TextView) about.findViewById(R.id.tvAboutAppName)).getText().toString());
        // The version text is the format resource filled with "1.0".
        assertEquals(main.getString(R.string.activity_about_version, "1.0"), ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
    }
}
