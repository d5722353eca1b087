/*
 * Builds the library's managers around one server connection and tracks the overall API state. The
 * constructor initializes storage and preferences from the Android context and creates the request
 * manager for the given URL. It passes that request manager to each feature manager, hands several
 * managers this object as their controller, and only then starts connecting. Managers report
 * progress through setApiState. That method records the new state and replays it on the main
 * thread to every ApiReadyListener as a ready, connecting or disconnected callback.
 */
package io.summa.lib;

import android.content.Context;
import android.util.Log;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.authentication.AuthenticationManagerInterface;
import io.summa.lib.connection.ConnectionManagerInterface;
import io.summa.lib.detail.ApiManager;
import io.summa.lib.filestorage.FileStorageManagerInterface;
import io.summa.lib.groupchat.GroupChatManagerInterface;
import io.summa.lib.helper.ApiController;
import io.summa.lib.helper.SharedPreferencesManager;
import io.summa.lib.logs.Logger;
import io.summa.lib.personal.PersonalManagerInterface;
import io.summa.lib.personal.PersonalManagerInterfaceInternal;
import io.summa.lib.presence.PresenceManagerInterface;
import io.summa.lib.presence.PresenceManagerInterfaceInternal;
import io.summa.lib.repository.RepositoryHelper;
import io.summa.lib.roster.RosterManagerInterface;
import io.summa.lib.roster.RosterManagerInterfaceInternal;
import io.summa.lib.thread.ThreadManagerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the main api class in API. It holds references to all managers exposed
 * to application.
 */
public class Api extends ApiManager implements ApiController {

    public static final String TAG = Api.class.getSimpleName();

    /**
     * Static and set by every constructor call, so creating a second Api replaces the context and
     * preferences returned to all callers of getContext and getSharedPreferences.
     */
    private static Context context;
    private static SharedPreferencesManager sharedPreferences;

    private List<ApiReadyListener> apiReadyListeners = new ArrayList<>();
    /**
     * Starts as DISCONNECTED until a manager calls setApiState; only READY makes isApiReady return
     * true.
     */
    private int apiState = State.DISCONNECTED;
    private ThreadManagerInterface threadManager;

    private ConnectionManager connectionManager;
    private RequestManager requestManager;
    private PresenceManager presenceManager;
    private RosterManager rosterManager;
    private PersonalManager personalManager;
    private GroupChatManager groupChatManager;
    private AuthenticationManager authenticationManager;
    private FileStorageManager fileStorageManager;
    private CallManager callManager;
    private PushNotificationManager pushNotificationManager;

    /**
     * Creates a new instance of Api object, which represents a unique Summa server.
     *
     * @param connectionUrl url of server to connect to.
     * @param ctx Application context.
     */
    public Api(String connectionUrl, Context ctx) {
        context = ctx;
        sharedPreferences = new SharedPreferencesManager(context);
        // Storage is initialized before the managers are built, because AuthenticationManager's
        // constructor already reads stored general info.
        RepositoryHelper.init(context);

        connectionManager = new ConnectionManager(context);
        // Every feature manager below shares this one request manager. The file storage manager
        // also takes the authentication and personal managers, so those two must be created before
        // it.
        requestManager = new RequestManager(connectionUrl, this);
        presenceManager = new PresenceManager(requestManager);
        rosterManager = new RosterManager(requestManager);
        personalManager = new PersonalManager(requestManager);
        groupChatManager = new GroupChatManager(requestManager);
        authenticationManager = new AuthenticationManager(requestManager);
        fileStorageManager = new FileStorageManager(requestManager, authenticationManager,
                personalManager);
        callManager = new CallManager(requestManager);
        pushNotificationManager = new PushNotificationManager(requestManager);

        threadManager = ThreadManager.getThreadManager();

        // Controllers are registered before connectToServer. That way AuthenticationManager
        // already holds this Api when a server CONNECT notification makes it start a login that
        // calls setApiState.
        registerApiControllers();

        requestManager.connectToServer();

        Logger.setLoggerContext(context);
    }

    /**
     * Make this object visible to all managers
     */
    private void registerApiControllers() {
        presenceManager.registerApiController(this);
        rosterManager.registerApiController(this);
        personalManager.registerApiController(this);
        authenticationManager.registerApiController(this);
        groupChatManager.registerApiController(this);
        pushNotificationManager.registerApiController(this);
    }

    /**
     * Returns Api application context.
     *
     * @return Api context.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * This component records some Settings as key/value pairs.
     *
     * @return instance of shared preferences installed in this api instance.
     */
    public static SharedPreferencesManager getSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    public AuthenticationManagerInterface getAuthenticationManager() {
        return authenticationManager;
    }

    @Override
    public FileStorageManagerInterface getFileStorageManager() {
        return fileStorageManager;
    }

    @Override
    public PresenceManagerInterface getPresenceManager() {
        return presenceManager;
    }

    @Override
    public ConnectionManagerInterface getConnectionManager() {
        return connectionManager;
    }

    @Override
    public PersonalManagerInterface getPersonalManager() {
        return personalManager;
    }

    @Override
    public RosterManagerInterface getRosterManager() {
        return rosterManager;
    }

    @Override
    public GroupChatManagerInterface getGroupChatManager() {
        return groupChatManager;
    }

    @Override
    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    protected PresenceManagerInterfaceInternal getPresenceManagerInternal() {
        return presenceManager;
    }

    @Override
    protected PersonalManagerInterfaceInternal getPersonalManagerInternal() {
        return personalManager;
    }

    @Override
    protected RosterManagerInterfaceInternal getRosterManagerInternal() {
        return rosterManager;
    }

    @Override
    public int getApiState() {
        return apiState;
    }

    /**
     * Called by managers as a login progresses. The state is stored at once but listeners hear
     * about it later in a main-thread task, so getApiState can already show a state whose
     * callbacks have not run yet.
     */
    @Override
    protected void setApiState(int newApiState) {
        Log.d(TAG, "setApiState: (oldState: " + apiState + ", newState: " + newApiState + ")");
        apiState = newApiState;
        notifyApiStateListeners(newApiState);
    }

    @Override
    public boolean isApiReady() {
        return apiState == State.READY;
    }

    @Override
    public void apiReadySubscribe(ApiReadyListener listener) {
        // The list is an ArrayList and accepts duplicates, so a listener subscribed twice is
        // called twice per state change.
        apiReadyListeners.add(listener);
    }

    @Override
    public void apiReadyUnsubscribe(ApiReadyListener listener) {
        // Removes only the first matching entry, so a listener added twice must unsubscribe twice.
        apiReadyListeners.remove(listener);
    }

    /**
     * Notifies observers (listeners) about the state change.
     *
     * @param state state to notify for.
     */
    private void notifyApiStateListeners(final int state) {
        // The state is captured as a final parameter, so each posted task reports the state it was
        // created for, even if apiState has changed again by the time it runs.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A copy, so that a listener may subscribe or unsubscribe from inside its call.
                for (ApiReadyListener listener : new ArrayList<>(apiReadyListeners)) {
                    // Values other than the three State constants match no case and call no
                    // listener.
                    switch (state) {
                        case State.READY:
                            listener.onApiReady();
                            break;
                        case State.CONNECTING:
                            listener.onApiConnecting();
                            break;
                        case State.DISCONNECTED:
                            listener.onApiDisconnected();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Describes possible states of api.
     */
    public static class State {
        public static final int READY = 1;
        public static final int CONNECTING = 2;
        public static final int DISCONNECTED = 3;
    }
}
