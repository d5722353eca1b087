/*
 * Logs a user in to the server through a chain of requests and keeps the credentials that let a
 * session resume without asking again. logIn sends CONNECT, and on an authenticated reply it
 * switches storage to that username. It then fetches user data, stores it as personal data,
 * fetches presence, saves the credentials and ids, and fetches the roster; only then does it set
 * the API state to READY and tell the listener and subscribers. A failure at any step reports an
 * ApiError instead. Server CONNECT notifications start an automatic login from stored credentials,
 * DISCONNECT notifications wipe them, and loggedIn follows the API state.
 */
package io.summa.lib;

import android.provider.Settings;
import android.util.Log;

import io.realm.Realm;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.authentication.AuthenticationListener;
import io.summa.lib.authentication.AuthenticationManagerInterface;
import io.summa.lib.authentication.LoginListener;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.realm.General;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.personal.OnUserDataSetCallback;
import io.summa.lib.presence.GetPresenceListener;
import io.summa.lib.repository.GeneralRepository;
import io.summa.lib.repository.RepositoryHelper;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.roster.GetRosterListener;
import io.summa.lib.roster.GetUserDataListener;
import io.summa.lib.thread.ThreadManagerInterface;
import io.summa.lib.websocket.ServerNotificationListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * AuthenticationManager is responsible for authenticating a client to the Summa server. It allows
 * for clients to store their credentials and reconnect/disconnect their session without requiring
 * the client to supply their credentials each time.
 */
public class AuthenticationManager
        extends BaseManager<AuthenticationListener, AuthenticationManager.AuthenticationEvent>
        implements ApiReadyListener, AuthenticationManagerInterface, ServerNotificationListener {

    private static final String LOG_TAG = AuthenticationManager.class.getName();

    public static final int USER_TYPE_REGULAR = 0;
    public static final int USER_TYPE_HIDDEN = 1;
    public static final int USER_TYPE_ANON = 2;
    public static final int USER_TYPE_SEPA = 3;
    public static final int USER_TYPE_SLOW = 4;
    public static final int USER_TYPE_IOS = 5;
    public static final int GET_DATA_PERSISTENT = 1;
    public static final int GET_DATA_NON_PERSISTENT = 1;

    private ThreadManagerInterface threadManager;
    private RequestManagerInterface requestManager;

    private GeneralRepository generalRepository;

    /**
     * Set only by onApiReady and cleared by the connecting and disconnected callbacks and by
     * logOut. It therefore stays false during a login until the chain reaches READY.
     */
    private boolean loggedIn = false;

    protected AuthenticationManager(RequestManagerInterface requestManager) {
        this.requestManager = requestManager;
        threadManager = ThreadManager.getThreadManager();
        generalRepository = new GeneralRepository();
        // Subscribing in the constructor means notificationReceived gets CONNECT and DISCONNECT
        // notifications from the moment this manager exists.
        this.requestManager.subscribeToNotifications(ServerMethods.CONNECT, this);
        this.requestManager.subscribeToNotifications(ServerMethods.DISCONNECT, this);

        // try initializing database manager with existing configuration, if possible.
        if (!generalRepository.getGeneralInfo().getUsername().isEmpty()) {
            // Runs only when a username from an earlier login is stored; otherwise storage keeps
            // its default setup until logIn calls initConfig.
            RepositoryHelper.initConfig(generalRepository.getGeneralInfo().getUsername());
        }
    }

    /**
     * These three callbacks arrive through Api's listener list, which this manager joins in
     * registerApiController; READY sets loggedIn, and both other states clear it.
     */
    @Override
    public void onApiReady() {
        Log.d(LOG_TAG, "onApiReady() called");
        loggedIn = true;
    }

    @Override
    public void onApiConnecting() {
        Log.d(LOG_TAG, "onApiConnecting() called");
        loggedIn = false;
    }

    @Override
    public void onApiDisconnected() {
        Log.d(LOG_TAG, "onApiDisconnected() called");
        loggedIn = false;
    }

    @Override
    public void registerApiController(Api controller) {
        super.registerApiController(controller);
        // mApiController is read right after the super call, so that call must already have stored
        // the controller.
        mApiController.apiReadySubscribe(this);
    }

    @Override
    public void subscribe(AuthenticationListener subscriber) {
        // Adds straight to the inherited subscriber list, which notifyObservers walks on the main
        // thread.
        mSubscriberList.add(subscriber);
    }

    @Override
    public General getGeneralInfo() {
        return generalRepository.getGeneralInfo();
    }

    @Override
    public void setRememberMe(boolean remember) {
        // Read later in onPresenceGet and on DISCONNECT. When true, the credentials are also
        // copied to the saved pair, which then survives a logout.
        generalRepository.persistRememberMe(remember);
    }

    @Override
    public void reconnect() {
        // Only reopens the server connection. A login follows if the server then sends a CONNECT
        // notification and both stored username and password are non-empty.
        requestManager.connectToServer();
    }

    @Override
    public void logIn(final String username, final String password) {
        // With a null listener only subscribers hear the outcome; every callback below checks
        // listener for null before calling it.
        logIn(username, password, null);
    }

    @Override
    public synchronized void logIn(final String username, final String password,
                                   final LoginListener listener) {
        Log.d(LOG_TAG, "logIn() called with: username = [" + username + "], password = [***"
                + "], listener = [" + listener + "]");
        // Subscribers hear LOGIN_IN_PROGRESS, and Api moves to CONNECTING, before the request is
        // sent. The CONNECTING state also clears loggedIn through onApiConnecting.
        notifyObservers(AuthenticationEvent.LOGIN_IN_PROGRESS);
        mApiController.setApiState(Api.State.CONNECTING);
        requestManager.sendMessage(ServerMethods.CONNECT,
                new RequestListener() {
                    @Override
                    public void onResponse(Object... response) {
                        final AuthResponse authResponse;
                        try {
                            // A reply missing an expected element, or holding one of the wrong
                            // type, throws JSONException and is reported as GENERIC_SERVER_ERROR.
                            authResponse = new AuthResponse(response);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "onResponse: error: " + e.getLocalizedMessage());
                            onError(ApiError.GENERIC_SERVER_ERROR);
                            return;
                        }

                        Log.d(LOG_TAG, "RequestManager onResponse: authenticated = " + authResponse
                                .isAuthenticated());

                        if (authResponse.isAuthenticated()) {
                            // initialize database manager with specific configuration (username)
                            RepositoryHelper.initConfig(username);

                            // Storage is switched to this username before any of the fetches below
                            // store data.
                            mApiController.getRosterManagerInternal()
                                    .getUserDataInternal(new GetUserDataListener() {
                                @Override
                                public void onUserDataGet(User[] user) {
                                    // user[0] assumes the roster manager delivered at least one
                                    // User; only that first entry is stored as the personal data.
                                    mApiController.getPersonalManagerInternal()
                                            .setUserDataInternal(new OnUserDataSetCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // Presence is requested for the user id from the login
                                            // reply, passed as the last argument below.
                                            mApiController.getPresenceManagerInternal()
                                                    .getPresenceInternal(new GetPresenceListener() {
                                                @Override
                                                public void onPresenceGet(
                                                        List<Presence> presenceList) {
                                                    // Credentials are written only once user data and
                                                    // presence have succeeded, so a failure in those
                                                    // earlier steps leaves the previously stored pair as
                                                    // it was.
                                                    generalRepository.persistUsernamePassword(
                                                            username, password);
                                                    // With remember-me on, the pair is also written to
                                                    // the saved fields. notificationReceived keeps the
                                                    // saved fields across a logout.
                                                    if (generalRepository.getGeneralInfo()
                                                            .getRememberMe()) {
                                                        generalRepository
                                                                .persistSavedUsernamePassword(
                                                                        username,
                                                                        password);
                                                    }
                                                    generalRepository.persistUserIdSepa(
                                                            authResponse.getUserId(),
                                                            authResponse.getSepaId());

                                                    // The roster is the last fetch, and only its success
                                                    // moves the API to READY.
                                                    mApiController.getRosterManagerInternal()
                                                            .getRosterInternal(new GetRosterListener() {
                                                        @Override
                                                        public void onRosterGet() {
                                                            // READY goes through Api, which calls onApiReady on
                                                            // the main thread and so sets loggedIn.
                                                            mApiController.setApiState(
                                                                    Api.State.READY);

                                                            // fetchUserData is started after READY and before
                                                            // the success callbacks, and its reply is not
                                                            // awaited.
                                                            fetchUserData();
                                                            if (listener != null) {
                                                                listener.onLogin();
                                                            }

                                                            notifyObservers(AuthenticationEvent
                                                                    .LOGIN_SUCCESSFUL);
                                                        }

                                                        // This path wipes every object in the default Realm,
                                                        // discarding what the earlier steps stored. It calls
                                                        // the listener on whatever thread delivers the
                                                        // roster error rather than posting to the main
                                                        // thread.
                                                        @Override
                                                        public void onError(
                                                                final ApiError error) {
                                                            // clear all locally stored data
                                                            Realm.getDefaultInstance()
                                                                    .executeTransaction(
                                                                            new Realm.Transaction() {

                                                                                @Override
                                                                                public void execute(
                                                                                        Realm realm) {
                                                                                    realm.deleteAll();
                                                                                }
                                                                            });

                                                            if (listener != null) {
                                                                listener.onError(error);
                                                            }

                                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                                    error);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(final ApiError error) {
                                                    // Each step's error is posted to the main thread so
                                                    // the listener is called there. notifyObservers
                                                    // posts again, so subscribers get the error in a
                                                    // later main-thread task.
                                                    threadManager.executeOnMainThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (listener != null) {
                                                                        listener.onError(
                                                                                error);
                                                                    }

                                                                    notifyObservers(
                                                                            AuthenticationEvent
                                                                                    .LOGIN_ERROR,
                                                                            error);
                                                                }
                                                            });
                                                }
                                            }, authResponse.getUserId());
                                        }

                                        @Override
                                        public void onError(final ApiError error) {
                                            threadManager.executeOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onError(error);
                                                    }

                                                    notifyObservers(
                                                            AuthenticationEvent.LOGIN_ERROR,
                                                            error);
                                                }
                                            });
                                        }
                                    }, user[0]);
                                }

                                @Override
                                public void onError(final ApiError error) {
                                    threadManager.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onError(error);
                                            }

                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                    error);
                                        }
                                    });
                                }
                            });
                        } else {
                            // Rejected logins are reported on the main thread with an ApiError
                            // chosen from the server's error code.
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Codes -1 and -2 give AUTH_UNAUTHORIZED_USER, -3 gives
                                    // AUTH_NO_API_ACCESS and -4 gives AUTH_OTHER_ERROR. Any other
                                    // code, for example 0 or -5, gives UNCOVERED_ERROR.
                                    switch (authResponse.getErrorCode()) {
                                        case -1:
                                        case -2:
                                            if (listener != null) {
                                                listener.onError(
                                                        ApiError.AUTH_UNAUTHORIZED_USER);
                                            }

                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                    ApiError.AUTH_UNAUTHORIZED_USER);
                                            break;
                                        case -3:
                                            if (listener != null) {
                                                listener.onError(
                                                        ApiError.AUTH_NO_API_ACCESS);
                                            }

                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                    ApiError.AUTH_NO_API_ACCESS);
                                            break;
                                        case -4:
                                            if (listener != null) {
                                                listener.onError(
                                                        ApiError.AUTH_OTHER_ERROR);
                                            }

                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                    ApiError.AUTH_OTHER_ERROR);
                                            break;
                                        default:
                                            if (listener != null) {
                                                listener.onError(ApiError.UNCOVERED_ERROR);
                                            }

                                            notifyObservers(AuthenticationEvent.LOGIN_ERROR,
                                                    ApiError.UNCOVERED_ERROR);
                                            break;
                                    }
                                }
                            });
                        }
                    }

                    // Failures reported by the request manager skip the whole chain and are passed
                    // on unchanged to the listener and subscribers.
                    @Override
                    public void onError(final ApiError error, Object... data) {
                        Log.d(LOG_TAG, "RequestListener.onError() called with: error = ["
                                + error.getCode() + " : " + error.getDescription() + "]");
                        threadManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(error);
                                }

                                notifyObservers(AuthenticationEvent.LOGIN_ERROR, error);
                            }
                        });
                    }
                }, new LoginParams(username, password));
    }

    private void fetchUserData() {
        // Sends CHAT_DATA_GET with the single parameter 2 and no listener, so any reply is not
        // handled by this manager.
        requestManager.sendMessage(ServerMethods.CHAT_DATA_GET, null, new GetDataParams(2));
    }

    @Override
    public void logOut() {
        // loggedIn is cleared at once instead of waiting for a state callback. Stored credentials
        // are cleared only when a DISCONNECT notification reaches notificationReceived.
        loggedIn = false;
        // The DISCONNECT request carries forceLogout true and is sent before
        // requestManager.disconnect is called.
        requestManager.sendMessage(ServerMethods.DISCONNECT, null, new DisconnectParams(true));
        requestManager.disconnect();
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void notificationReceived(Object... data) {
        Log.d(LOG_TAG, "notificationReceived");
        // data[0] holds the server method name; methods other than CONNECT and DISCONNECT are
        // ignored.
        if (ServerMethods.CONNECT.equals(data[0])) {
            // check whether shared prefs exist for this user.

            General prefs = generalRepository.getGeneralInfo();
            // Automatic login needs both stored fields to be non-empty. For example, after a
            // DISCONNECT has set them to empty strings, a later CONNECT notification does nothing.
            if (!prefs.getPassword().isEmpty() && !prefs.getUsername().isEmpty()) {
                Log.d(LOG_TAG, "notificationReceived: user prefs exist, should authenticate "
                        + "automatically");
                logIn(prefs.getUsername(), prefs.getPassword());
            }

        } else if (ServerMethods.DISCONNECT.equals(data[0])) {
            // The current pair is always cleared; the saved pair survives only when remember-me is
            // on.
            generalRepository.persistUsernamePassword("", "");

            if (!generalRepository.getGeneralInfo().getRememberMe()) {
                generalRepository.persistSavedUsernamePassword("", "");
            }

            notifyObservers(AuthenticationEvent.LOGOUT);
        }
    }

    @Override
    public void notifyObservers(final AuthenticationEvent event, final Object... data) {
        // All subscriber callbacks run in one main-thread task. LOGIN_ERROR requires data[0] to be
        // an ApiError, which every LOGIN_ERROR call in this class supplies.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AuthenticationListener listener : mSubscriberList) {
                    if (event == AuthenticationEvent.LOGIN_IN_PROGRESS) {
                        listener.onLoginInProgress();
                    } else if (event == AuthenticationEvent.LOGIN_SUCCESSFUL) {
                        listener.onSuccessfulLogin();
                    } else if (event == AuthenticationEvent.LOGIN_ERROR) {
                        listener.onError((ApiError) data[0]);
                    } else if (event == AuthenticationEvent.LOGOUT) {
                        listener.onLogout();
                    } else {
                        Log.d(LOG_TAG, "notifyObservers: Unknown error!");
                    }
                }
            }
        });
    }

    /**
     * Helper class responsible for providing login response attributes received from
     * server.
     */
    private class AuthResponse {
        private boolean authenticated;
        private int userId;
        private String sepaId;
        private int errorCode;
        private String errorMessage;

        /**
         * Expects data[0] to be a JSONArray shaped [true, userId, sepaId] on success or [false,
         * errorMessage, errorCode] on rejection. On rejection userId stays 0 and sepaId stays
         * null.
         */
        AuthResponse(Object[] data) throws JSONException {
            JSONArray array = (JSONArray) data[0];
            authenticated = array.getBoolean(0);

            if (authenticated) {
                userId = array.getInt(1);
                sepaId = array.getString(2);
            } else {
                errorMessage = array.getString(1);
                errorCode = array.getInt(2);
            }
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        public int getUserId() {
            return userId;
        }

        public String getSepaId() {
            return sepaId;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * POJO used to post login parameters to server.
     */
    private class LoginParams implements ParamsInterface {
        private String username;
        private String password;

        LoginParams(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public JSONArray getParams() {
            // Parameters are positional: username, password, USER_TYPE_IOS (5), a null entry, the
            // device's Settings.Secure.ANDROID_ID, then 0. Api.getContext is static, so an Api
            // must have been constructed before this runs.
            JSONArray array = new JSONArray();
            array.put(username);
            array.put(password);
            array.put(USER_TYPE_IOS);
            array.put(null);
            array.put(Settings.Secure.getString(Api.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            array.put(0);

            return array;
        }
    }

    /**
     * POJO used to post get data parameters to server.
     */
    private class GetDataParams implements ParamsInterface {
        private int dataType;

        GetDataParams(int dataType) {
            this.dataType = dataType;
        }

        @Override
        public JSONArray getParams() {
            JSONArray array = new JSONArray();
            array.put(dataType);
            return array;
        }
    }

    /**
     * POJO used to post disconnect parameters to server.
     */
    private class DisconnectParams implements ParamsInterface {
        private boolean forceLogout;

        private DisconnectParams(boolean forceLogout) {
            this.forceLogout = forceLogout;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(forceLogout);
            return jsonArray;
        }
    }

    /**
     * Defines possible events and notifies specific observers about them.
     */
    protected enum AuthenticationEvent {
        /**
         * LOGIN_ERROR is the only event that carries data, an ApiError in data[0].
         */
        LOGIN_IN_PROGRESS, LOGIN_SUCCESSFUL, LOGIN_ERROR, LOGOUT
    }
}
