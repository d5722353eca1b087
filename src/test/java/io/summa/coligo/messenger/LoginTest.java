/*
 * Robolectric tests of the login screen reached from the launcher: the client-side checks on
 * username, password and the terms box, the terms page, a real login against the test server,
 * remembered credentials surviving a restart, and logging out. signIn fills and submits the form,
 * and logIn goes on to return the main screen; GroupChatTest uses both. The last test replaces the
 * test server with SilentRosterServer, a WebSocket server that answers only a few requests. It
 * checks that a login whose later requests get no reply ends with a timeout error.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.summa.coligo.messenger.activity.DisclaimerActivity;
import io.summa.coligo.messenger.activity.LoginActivity;
import io.summa.coligo.messenger.activity.MainActivity;
import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.Api;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.helper.ApiError;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start and account: the login screen from the launcher, its checks, remember me, the terms,
 * log out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TestApp app = new TestApp();

    /**
     * Launches the app, which must open on the login screen. The terms box is clicked only when
     * acceptTerms is set. The method returns right after the sign-in click, without waiting for
     * any reply.
     */
    static Activity signIn(String username, String password, boolean acceptTerms) throws Exception {
        Activity login = TestApp.launch().get();
        assertTrue(login instanceof LoginActivity);
        if (acceptTerms) {
            ((CheckBox) login.findViewById(R.id.cbDisclaimer)).performClick();
        }
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /**
     * Logs in from the launcher and returns the main screen.
     */
    static MainActivity logIn(String username, String password) throws Exception {
        signIn(username, password, true);
        // The main screen is only recorded as started, so waitFor polls for it before next builds
        // it.
        TestApp.waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (MainActivity) TestApp.next().get();
    }

    /**
     * Returns the error text of the TextInputLayout with the given id, or null when it shows none.
     */
    private static CharSequence error(Activity activity, int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    private static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * After a rejected submit, the form stays shown, the API stays DISCONNECTED and no activity is
     * started. The settle gives any connection attempt time to show up first.
     */
    private static void assertNothingSent(Activity login) {
        TestApp.settle(300);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(Api.State.DISCONNECTED, LibService.getApiInstance().getApiState());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void shortUsernameShowsItsErrorAndSendsNothing() throws Exception {
        // The username check fails while the password error stays null, so only the username error
        // is shown.
        Activity login = signIn("bob", "secret", true);
        assertEquals(login.getString(R.string.error_username_length), error(login, R.id.tilUsername));
        assertNull(error(login, R.id.tilPassword));
        assertNothingSent(login);
    }

    @Test
    public void emptyPasswordShowsItsError() throws Exception {
        Activity login = signIn("alice.martin", "", true);
        assertEquals(login.getString(R.string.error_password_length), error(login, R.id.tilPassword));
        assertNothingSent(login);
    }

    @Test
    public void termsNotAcceptedAreRefused() throws Exception {
        // The terms box stays unclicked, so the submit is refused with tosError.
        Activity login = signIn("alice.martin", "alice-pass1", false);
        TestApp.idle();
        assertEquals(login.getString(R.string.tosError), snackbar(login));
        assertNothingSent(login);
    }

    @Test
    public void termsOpenTheirScreen() throws Exception {
        Activity login = TestApp.launch().get();
        login.findViewById(R.id.tvTermsofservice).performClick();
        Activity terms = TestApp.next().get();
        assertTrue(terms instanceof DisclaimerActivity);
        assertEquals("https://vendor.example/disclaimer/",
                shadowOf((WebView) terms.findViewById(R.id.wvDisclaimer)).getLastLoadedUrl());
    }

    @Test
    public void goodPasswordReachesTheMainScreen() throws Exception {
        // A listener may leave from inside its own call, and the others still hear of it.
        AtomicInteger ready = new AtomicInteger();
        LibService.getApiInstance().apiReadySubscribe(new ApiReadyListener() {
            @Override
            public void onApiReady() {
                ready.incrementAndGet();
                // Unsubscribing from inside the callback is the case under test; the count must
                // still end at exactly 1.
                LibService.getApiInstance().apiReadyUnsubscribe(this);
            }

            @Override
            public void onApiConnecting() {
            }

            @Override
            public void onApiDisconnected() {
            }
        });
        MainActivity main = logIn("alice.martin", "alice-pass1");
        assertEquals(1, ready.get());
        TestApp.idle();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer header shows the user's name in capitals.
        assertEquals("ALICE MARTIN", ((TextView) drawer.getHeaderView(0).findViewById(R.id.tvUsername)).getText().toString());
        assertTrue(LibService.getApiInstance().isApiReady());
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        Activity login = signIn("alice.martin", "wrong", true);
        TestApp.waitFor("the refusal", () -> snackbar(login) != null);
        // The snackbar text is the api_error_string format filled with the error's code and
        // description, here for an unauthorized user.
        assertEquals(String.format(login.getString(R.string.api_error_string),
                ApiError.AUTH_UNAUTHORIZED_USER.getCode(), ApiError.AUTH_UNAUTHORIZED_USER.getDescription()),
                snackbar(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void rememberedCredentialsAreFilledInAndLogInAgainAfterARestart() throws Exception {
        // Remember me is ticked on one login screen, which is then closed; logIn then launches a
        // new one and signs in.
        Activity login = TestApp.launch().get();
        ((CheckBox) login.findViewById(R.id.cbRememberMe)).performClick();
        login.finish();
        logIn("alice.martin", "alice-pass1");

        // forgetApi drops the live API instance, so the next launch has to work from what was
        // saved.
        TestApp.forgetApi();
        Activity again = TestApp.launch().get();
        assertEquals("alice.martin", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("alice-pass1", ((EditText) again.findViewById(R.id.password)).getText().toString());
        // With saved credentials, the login screen signs in by itself once connected, with no
        // click.
        TestApp.waitFor("the login on connect", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(TestApp.next().get() instanceof MainActivity);
    }

    @Test
    public void logOutGoesBackToTheLoginScreenAndForgetsUnlessRemembered() throws Exception {
        MainActivity main = logIn("alice.martin", "alice-pass1");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        TestApp.waitFor("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity login = TestApp.next().get();
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isFinishing());
        // Without remember me, the username field comes back empty and the stored password is an
        // empty string.
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertFalse(LibService.getApiInstance().getAuthenticationManager().isLoggedIn());
        assertEquals("", LibService.getApiInstance().getAuthenticationManager().getGeneralInfo().getPassword());
    }

    /**
     * A server that lets Alice in and never sends her roster.
     */
    static class SilentRosterServer extends WebSocketServer {

        /**
         * Binds to the regular test server's local port, with address reuse on so it can bind
         * right after that server closes.
         */
        SilentRosterServer() {
            super(new InetSocketAddress("127.0.0.1", TestApp.serverPort()));
            setReuseAddr(true);
        }

        /**
         * Replies only to connect, getUserData and getPresence, each as a _result message that
         * echoes the request's seq so the client can match it to its call. Any other method gets
         * no reply, which is how the roster never arrives. In the getUserData and getPresence
         * replies, the data lists are sent as escaped JSON strings inside the params array.
         */
        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                JSONObject request = new JSONObject(text);
                String params;
                switch (request.getString("method")) {
                    case "connect":
                        params = "[true,1,\"sepa\"]";
                        break;
                    case "getUserData":
                        params = "[\"[{\\\"uid\\\":1,\\\"first_name\\\":\\\"Alice Martin\\\"}]\"]";
                        break;
                    case "getPresence":
                        params = "[\"[{\\\"uid\\\":1,\\\"presence\\\":1}]\"]";
                        break;
                    default:
                        return;
                }
                conn.send("{\"seq\":" + request.getInt("seq") + ",\"method\":\"_result\",\"params\":" + params + "}");
            } catch (JSONException e) {
                // onMessage cannot throw JSONException, so a malformed request is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        /**
         * These callbacks are abstract in WebSocketServer and need no work here.
         */
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    @Test
    public void aRosterThatNeverComesEndsTheLoginWithAnError() throws Exception {
        SilentRosterServer silent = new SilentRosterServer();
        // restartServer runs the body while the normal server is out of the way; the silent server
        // is started inside it.
        app.restartServer(() -> {
            silent.start();
            Activity login;
            try {
                login = signIn("alice.martin", "alice-pass1", true);
                TestApp.settle(1000);
                // One second in, the progress view is still shown because a request is waiting for
                // its reply.
                assertEquals(View.VISIBLE, login.findViewById(R.id.rlProgressHolder).getVisibility());
                // The requests time out after 10 to 20 s.
                for (int second = 0; second < 30 && snackbar(login) == null; second++) {
                    // Each step advances the main looper's clock by one second, so the timeout
                    // fires without real waiting. The loop stops early once a snackbar shows, and
                    // 30 steps cover the stated range.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                assertEquals(String.format(login.getString(R.string.api_error_string),
                        ApiError.REQUEST_TIMEOUT.getCode(), ApiError.REQUEST_TIMEOUT.getDescription()), snackbar(login));
                assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
                // The silent server is stopped inside the body so it frees the port.
                silent.stop();
            } catch (Exception e) {
                // Checked exceptions inside the lambda are rethrown as AssertionError so the test
                // fails with the cause attached.
                throw new AssertionError(e);
            }
        });
    }
}
