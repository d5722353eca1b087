/*
 * Runs the own-account features under Robolectric against the server, with Peer sessions acting as
 * other clients that see the results. Each test logs in through LoginTest.logIn first. It then
 * either works the profile screen or calls the library managers from LibService.getApiInstance()
 * directly. It checks the outcome from the server's side with getRoster2 calls made by a Peer.
 * pickAvatar, rosterUser and privateGroup are static and package-visible so other tests can reuse
 * them, and they rely on the state the TestApp rule sets up.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.activity.ProfileImageCropActivity;
import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserConfig;
import io.summa.lib.model.realm.User;
import io.summa.lib.personal.OnUserDataSetCallback;
import io.summa.lib.personal.PersonalListenerAdapter;
import io.summa.lib.roster.RosterGroupListenerAdapter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The own account: the avatar changed from the own profile, the start after boot, and the
 * library calls no screen makes (private groups, password, user data, user config).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * As a JUnit rule, TestApp is set up before and torn down after every test, so each test
     * starts logged out with fresh app state.
     */
    @Rule
    public TestApp app = new TestApp();

    /**
     * Picks a picture from the gallery on the own profile and returns the crop screen it opens.
     */
    static Activity pickAvatar(Activity profile) throws Exception {
        // A permission request comes up before the gallery; answering it with a grant lets the
        // gallery pick actually start.
        profile.findViewById(R.id.btnChangeAvatar).performClick();
        MediaTest.answerPermissions(true);
        // The request code is taken from the started activity so the gallery result faked below
        // reaches the same handler the profile registered.
        int request = shadowOf(profile).getNextStartedActivityForResult().requestCode;
        // A real file holding a small test picture is written into the app's files directory, so
        // the returned Uri points at image data that can be decoded.
        File chosen = new File(profile.getFilesDir(), "me.jpg");
        MediaTest.write(chosen, MediaTest.picture(Color.MAGENTA));
        shadowOf(profile).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Idling lets the profile handle the result and start the crop screen before that screen
        // is fetched.
        TestApp.idle();
        Activity crop = TestApp.nextForResult(profile);
        assertTrue(crop instanceof ProfileImageCropActivity);
        // Settling 500 ms lets the crop screen finish its startup work before callers press its
        // cancel, rotate or crop buttons.
        TestApp.settle(500);
        return crop;
    }

    /**
     * The roster entry of a user as another client's full roster has it.
     */
    static JSONObject rosterUser(Peer peer, int uid) throws Exception {
        // getRoster2 returns the roster as a JSON string in its first result item, and user_data
        // holds one object per user keyed by uid.
        JSONArray users = new JSONObject(peer.call("getRoster2", JSONObject.NULL).getString(0)).getJSONArray("user_data");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("uid") == uid) {
                return users.getJSONObject(i);
            }
        }
        // Null means no user in the roster has that uid.
        return null;
    }

    /**
     * A private group of the own roster, as another session of the same user gets it.
     */
    static JSONObject privateGroup(Peer peer, int id) throws Exception {
        // Same parse as rosterUser, but over the roster array, whose entries are groups keyed by
        // group_ID.
        JSONArray groups = new JSONObject(peer.call("getRoster2", JSONObject.NULL).getString(0)).getJSONArray("roster");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("group_ID") == id) {
                return groups.getJSONObject(i);
            }
        }
        // The delete check in privateGroupsThroughTheLibrary relies on this null for a group that
        // is gone.
        return null;
    }

    @Test
    public void theOwnAvatarChangesAndOthersSeeIt() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        // Opens the own profile from the navigation drawer item.
        Activity profile = MainScreenTest.fromDrawer(main, R.id.nav_profile);
        assertTrue(profile instanceof ProfileActivity);

        // A cancelled crop changes nothing.
        Activity crop = pickAvatar(profile);
        // Cancelling still returns a result to the profile, so the image URL must stay the empty
        // string it started as.
        crop.findViewById(R.id.btnCancelCrop).performClick();
        TestApp.returnResult(profile, crop);
        TestApp.settle(500);
        assertEquals("", LibService.getApiInstance().getPersonalManager().getPersonalData().getImageUrl());

        // A second user logs in as a Peer so its roster can be read once the upload is done;
        // try-with-resources ends that session afterwards.
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            crop = pickAvatar(profile);
            // Rotating before cropping puts the rotate step on the way to the upload.
            crop.findViewById(R.id.ivRotate).performClick();
            crop.findViewById(R.id.btnCrop).performClick();
            // The crop variable is reassigned above, so it is not effectively final; this copy
            // lets the method reference capture it.
            Activity cropped = crop;
            TestApp.waitFor("the crop", cropped::isFinishing);
            TestApp.returnResult(profile, crop);
            // The upload runs asynchronously, so the test polls until the personal data carries a
            // non-empty image URL.
            TestApp.waitFor("the new picture", () ->
                    !LibService.getApiInstance().getPersonalManager().getPersonalData().getImageUrl().isEmpty());
            String picture = LibService.getApiInstance().getPersonalManager().getPersonalData().getImageUrl();
            // The other client's roster entry for uid 1 must carry exactly the URL the own
            // personal data now holds.
            assertEquals(picture, rosterUser(bruno, 1).getString("image"));
            // Blocks until the peer receives an onRosterUpdate push, so the change was sent to
            // other clients and not only stored.
            bruno.await("onRosterUpdate");
        }
        // The profile reports RESULT_OK to its caller once the avatar changed, and the main screen
        // then gets that result.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        profile.finish();
        TestApp.returnResult(main, profile);
    }

    @Test
    public void afterBootTheServiceStartsAndLogsInAgain() throws Exception {
        LoginTest.logIn("alice.martin", "alice-pass1");
        // forgetApi drops the library instance so the service must build it and log in again;
        // clearing the recorded services means the next one seen comes from the boot broadcast.
        TestApp.forgetApi();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            TestApp.idle();
            // Robolectric only records startService calls, so the recorded intent is checked and
            // then fed to a real service controller that creates and starts the service.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(LibService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(LibService.class, service).create().startCommand(0, 1);
            // A fresh login shows up at the peer as a presenceUpdate; the filter waits for the one
            // whose first two parameters are both 1.
            assertEquals(1, bruno.await("presenceUpdate", params -> params.getInt(0) == 1 && params.getInt(1) == 1).getInt(0));
            // Login completes asynchronously, so the test polls isApiReady.
            TestApp.waitFor("logged in", () -> LibService.getApiInstance().isApiReady());
        }
    }

    @Test
    public void privateGroupsThroughTheLibrary() throws Exception {
        LoginTest.logIn("alice.martin", "alice-pass1");
        // created keeps the id from onGroupAdded, with 0 meaning none yet. done counts completed
        // add-member, remove-member and delete calls, so the later waits expect 1, 2 and 3 in that
        // order.
        AtomicInteger created = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        RosterGroupListenerAdapter listener = new RosterGroupListenerAdapter() {
            @Override
            public void onGroupAdded(int groupId) {
                created.set(groupId);
            }

            @Override
            public void onUsersAddedToGroup() {
                done.incrementAndGet();
            }

            @Override
            public void onUsersRemovedFromGroup() {
                done.incrementAndGet();
            }

            @Override
            public void onGroupRemoved() {
                done.incrementAndGet();
            }
        };
        // A second session of the same user receives the private groups of the own roster, which a
        // different user would not.
        try (Peer alice = Peer.login("alice.martin", "alice-pass1")) {
            // Creates the group with users 2 and 3, and the member list is then expected to read
            // exactly [2,3].
            LibService.getApiInstance().getRosterManager().addPrivateGroup(listener, "Book club", 2, 3);
            TestApp.waitFor("the group", () -> created.get() != 0);
            int id = created.get();
            assertEquals("[2,3]", privateGroup(alice, id).getJSONArray("group_members").toString());

            // Adding 4 and then removing 2 leaves [3,4]; each call waits for its own count before
            // the next one starts.
            LibService.getApiInstance().getRosterManager().addMembersToPrivateGroup(listener, id, 4);
            TestApp.waitFor("added", () -> done.get() == 1);
            LibService.getApiInstance().getRosterManager().deleteMembersFromPrivateGroup(listener, id, 2);
            TestApp.waitFor("removed", () -> done.get() == 2);
            assertEquals("[3,4]", privateGroup(alice, id).getJSONArray("group_members").toString());

            // Renaming and reordering give no callback through this listener, so the test settles
            // 500 ms instead of waiting on a count.
            LibService.getApiInstance().getRosterManager().updateGroupName(id, "Readers");
            LibService.getApiInstance().getRosterManager().updateGroupOrder(id, 11, 10, 500, 1);
            TestApp.settle(500);
            assertEquals("Readers", privateGroup(alice, id).getString("group_label"));
            // After the reorder the new group is first in the roster and group 11 comes second.
            JSONArray roster = new JSONObject(alice.call("getRoster2", JSONObject.NULL).getString(0)).getJSONArray("roster");
            assertEquals(id, roster.getJSONObject(0).getInt("group_ID"));
            assertEquals(11, roster.getJSONObject(1).getInt("group_ID"));

            // Deleting is the third counted callback, after which the peer's roster no longer
            // lists the group.
            LibService.getApiInstance().getRosterManager().deletePrivateGroup(listener, id);
            TestApp.waitFor("deleted", () -> done.get() == 3);
            assertNull(privateGroup(alice, id));
        }
    }

    @Test
    public void passwordUserDataAndUserConfigThroughTheLibrary() throws Exception {
        LoginTest.logIn("alice.martin", "alice-pass1");
        // The listener records success, config data or an ApiError, so each wait ends on whichever
        // arrives first and the error is then checked.
        AtomicBoolean passwordSet = new AtomicBoolean();
        AtomicReference<UserConfig> config = new AtomicReference<>();
        AtomicReference<ApiError> error = new AtomicReference<>();
        LibService.getApiInstance().getPersonalManager().subscribe(new PersonalListenerAdapter() {
            @Override
            public void onPasswordSet() {
                passwordSet.set(true);
            }

            @Override
            public void onConfingData(UserConfig userConfig) {
                config.set(userConfig);
            }

            @Override
            public void onError(ApiError apiError) {
                error.set(apiError);
            }
        });

        // As the interface documents: the new password first, then the old one.
        LibService.getApiInstance().getPersonalManager().setUserPassword("alice-pass9", "alice-pass1");
        TestApp.waitFor("the password changed", () -> passwordSet.get() || error.get() != null);
        assertNull(error.get());
        // A fresh peer logging in with the new password shows the server accepted it; close ends
        // that session at once.
        Peer.login("alice.martin", "alice-pass9").close();

        // The config arrives asynchronously through onConfingData, and its SIP phone must be 1001.
        LibService.getApiInstance().getPersonalManager().getConfigData();
        TestApp.waitFor("the config", () -> config.get() != null);
        assertEquals("1001", config.get().getSipPhone());

        // The personal User is changed in place and then handed back to setUserData to be stored.
        User me = LibService.getApiInstance().getPersonalManager().getPersonalData();
        me.setEmail("alice@home.example.org");
        AtomicBoolean stored = new AtomicBoolean();
        LibService.getApiInstance().getPersonalManager().setUserData(new OnUserDataSetCallback() {
            @Override
            public void onSuccess() {
                stored.set(true);
            }

            @Override
            public void onError(ApiError apiError) {
                error.set(apiError);
            }
        }, me);
        // The stored email must then be what getPersonalData reports.
        TestApp.waitFor("the user data stored", stored::get);
        assertEquals("alice@home.example.org", LibService.getApiInstance().getPersonalManager().getPersonalData().getEmail());
    }

    @Test
    public void userDataOfAnotherUserMakesThemTheOwnUser() throws Exception {
        LoginTest.logIn("alice.martin", "alice-pass1");
        // The callback may be null here. The own personal data is replaced by the given User at
        // once, so its id is 2 with no wait in between.
        LibService.getApiInstance().getPersonalManager().setUserData(null, new User(2, "Bruno Keller"));
        assertEquals(2, LibService.getApiInstance().getPersonalManager().getPersonalData().getId());
    }
}
