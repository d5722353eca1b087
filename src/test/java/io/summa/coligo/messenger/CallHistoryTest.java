/*
 * Checks the calls tab against the server's call records: the Missed and All sections,
 * pull-to-refresh, and what tapping a record's avatar or body does. The calls helper switches the
 * tab pager to the calls page and returns its list. Both tests log in first and then read rows
 * through TestApp.rows and TestApp.row. The 1000dp-tall screen lets the RecyclerView lay out every
 * row the assertions read.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.activity.ProfileActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The calls tab: the server's call records as Missed and All, refresh, a caller's profile and
 * calling back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CallHistoryTest {

    @Rule
    public TestApp app = new TestApp();

    /**
     * Page 2 is the calls tab. Passing false for smoothScroll switches at once, and settling lets
     * the page create its list before it is looked up.
     */
    static RecyclerView calls(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.vpTabs)).setCurrentItem(2, false);
        TestApp.settle(300);
        return (RecyclerView) main.findViewById(R.id.rvCallHistoryList);
    }

    @Test
    public void missedAndAllCallsAndARefresh() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = calls(main);
        String noCallerId = main.getString(R.string.call_no_caller_id);
        // rows reads the header or the user name of each row in order, so headers and records
        // interleave. A record with no caller ID is labelled with the call_no_caller_id string.
        assertEquals(Arrays.asList(main.getString(R.string.call_missed), "Carla Nunez",
                main.getString(R.string.call_all), "Bruno Keller", "Carla Nunez", "Bruno Keller", noCallerId),
                TestApp.rows(list, R.id.tvGroupName, R.id.tvUsername));
        // The row with no caller ID shows the call_anon drawable as its avatar.
        ImageView anonymous = (ImageView) TestApp.row(list, R.id.tvUsername, noCallerId).findViewById(R.id.ivAvatarImage);
        assertEquals(R.drawable.call_anon, shadowOf(anonymous.getDrawable()).getCreatedFromResId());

        // Pull to refresh: the list is fetched again and the spinner stops.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a real swipe would. Setting the spinner on first gives the listener
        // a state to clear, and the wait ends when it does.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestApp.waitFor("the refresh to end", () -> !swipe.isRefreshing());
        // The list is fetched again, and the same 7 rows come back.
        assertEquals(7, TestApp.rows(list, R.id.tvGroupName, R.id.tvUsername).size());
    }

    @Test
    public void aCallersProfileCallingBackAndARecordWithNoNumber() throws Exception {
        MainActivity main = LoginTest.logIn("alice.martin", "alice-pass1");
        RecyclerView list = calls(main);

        // The avatar opens the caller's profile, passing the caller's user id 3 as userId.
        TestApp.row(list, R.id.tvUsername, "Carla Nunez").findViewById(R.id.ivAvatarImage).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("userId", -1));

        // Tapping the record body dials the caller's number as a tel: Uri.
        TestApp.row(list, R.id.tvUsername, "Carla Nunez").findViewById(R.id.userHolder).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1003", dial.getDataString());

        // A record with no number shows the call_error toast and starts nothing, and its avatar
        // starts no profile either.
        View anonymous = TestApp.row(list, R.id.tvUsername, main.getString(R.string.call_no_caller_id));
        anonymous.findViewById(R.id.userHolder).performClick();
        assertEquals(main.getString(R.string.call_error), TestApp.toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        anonymous.findViewById(R.id.ivAvatarImage).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
