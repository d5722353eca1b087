/*
 * Keeps the user's own presence and contacts' presences in a local repository in step with the
 * server. Set and get requests go out through the request manager. Each reply is written to the
 * presence repository first, and the per-call listener and the observers are told only after that
 * write succeeds. Server-pushed presence updates follow the same write-then-notify path once the
 * API reports ready. Public subscribers are notified on the main thread, while internal listeners
 * are called synchronously on whichever thread raised the event.
 */
package io.summa.lib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.presence.GetPresenceListener;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerInternal;
import io.summa.lib.presence.PresenceManagerInterface;
import io.summa.lib.presence.PresenceManagerInterfaceInternal;
import io.summa.lib.presence.SetPresenceListener;
import io.summa.lib.repository.PresenceRepository;
import io.summa.lib.repository.RepositoryCallback;
import io.summa.lib.repository.UserRepository;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.thread.ThreadManagerInterface;
import io.summa.lib.websocket.ServerNotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manager for setting user called presence states.
 * This class implements PresenceManagerInterface and PresenceManagerInterfaceInternal.
 * Notifies API client with updated presence statuses.
 */
public class PresenceManager extends BaseManager<PresenceListener, PresenceManager.PresenceEvent> implements ApiReadyListener,
        PresenceManagerInterface, PresenceManagerInterfaceInternal, ServerNotificationListener {

    private static final String TAG = PresenceManager.class.getName();
    /**
     * Kept in a plain ArrayList and called directly from notifyObservers on the raising thread,
     * unlike the public subscribers in mSubscriberList.
     */
    List<PresenceListenerInternal> internalListeners = new ArrayList<>();
    private RequestManagerInterface requestManager;
    private PresenceRepository mPresenceRepository;
    private ThreadManagerInterface threadManager;

    /**
     * Only the request manager comes from the caller; the repository and thread manager are
     * obtained here.
     */
    protected PresenceManager(RequestManagerInterface requestManager) {
        this.requestManager = requestManager;
        mPresenceRepository = new PresenceRepository();
        threadManager = ThreadManager.getThreadManager();
    }

    @Override
    public void registerApiController(Api apiController) {
        super.registerApiController(apiController);
        // The PRESENCE_UPDATE push subscription is made in onApiReady, so notificationReceived
        // hears nothing until the controller is registered and the API is ready.
        mApiController.apiReadySubscribe(this);
    }

    @Override
    public void onApiReady() {
        // The request manager keeps one listener per method name, so repeating this on every ready
        // signal replaces the entry rather than adding a duplicate.
        requestManager.subscribeToNotifications(ServerMethods.PRESENCE_UPDATE, this);
    }

    @Override
    public void onApiConnecting() {

    }

    @Override
    public void onApiDisconnected() {

    }

    @Override
    public void setPresence(int status, String message) {
        // With no listener, the outcome reaches observers only.
        setPresence(status, message, null);
    }

    @Override
    public void setPresence(int status, String message, final SetPresenceListener listener) {
        Log.d(TAG, "setPresence() called with: status = [" + status + "], description = [" + message +
                "], listener = [" + listener + "]");
        requestManager.sendMessage(ServerMethods.PRESENCE_SET, new RequestListener() {
            @Override
            public void onResponse(Object... results) {
                // success is false both when the server answers false and when the reply's first
                // element can't be read as a boolean, so both cases take the else branch.
                SetPresenceResponseParams responseParams = new SetPresenceResponseParams(results);
                Log.d(TAG, "setPresence.onResponse(): success " + responseParams.isSuccess());
                if (responseParams.isSuccess()) {
                    // The new state is stored under the user's own id, taken from personal data,
                    // before anyone is told, so a callback reading getPresenceData() already sees
                    // it.
                    addOrUpdatePresences(new RepositoryCallback.OnRepositoryCallback() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onPresenceSet();
                            }
                            notifyObservers(PresenceEvent.PRESENCE_SET);
                        }

                        @Override
                        public void onError(ApiError error) {
                            // A repository failure is reported to both the listener and the
                            // observers as SET_PRESENCE_ERROR, not as the repository's own error.
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(ApiError.SET_PRESENCE_ERROR);
                                    }
                                    notifyObservers(PresenceEvent.PRESENCE_ERROR, ApiError.SET_PRESENCE_ERROR);
                                }
                            });
                        }
                    }, new Presence(mApiController.getPersonalManagerInternal().getPersonalDataInternal().getId(), status,
                            message));
                } else {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(ApiError.SET_PRESENCE_ERROR);
                            }
                            notifyObservers(PresenceEvent.PRESENCE_ERROR, ApiError.SET_PRESENCE_ERROR);
                        }
                    });
                }
            }

            @Override
            public void onError(final ApiError error, Object... results) {
                threadManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(ApiError.SET_PRESENCE_ERROR);
                        }
                        // The observers receive the transport's error, such as REQUEST_TIMEOUT,
                        // while the listener above always gets SET_PRESENCE_ERROR.
                        notifyObservers(PresenceEvent.PRESENCE_ERROR, error);
                    }
                });
            }

        }, new SetPresenceRequestParams(status, message));
    }

    @Override
    public void getPresence(final Integer... contacts) {
        // With no listener, the outcome reaches subscribers only.
        getPresence(null, true, contacts);
    }

    @Override
    public void getPresence(final GetPresenceListener listener, final Integer... contacts) {
        // Only the given listener hears the outcome; subscribers are not notified.
        getPresence(listener, false, contacts);
    }

    /**
     * Three stages run in order: the server reply, the presence repository write, then
     * UserRepository.populatePresenceData. A failure at any stage ends the chain and goes to the
     * listener, and also to subscribers when notifySubscribers is set.
     */
    @Override
    public void getPresence(final GetPresenceListener listener, final boolean notifySubscribers, Integer... contacts) {
        Log.d(TAG, "getPresence() called.");
        requestManager.sendMessage(ServerMethods.PRESENCE_GET, new RequestListener() {

            @Override
            public void onResponse(Object... results) {
                GetPresenceResponseParams responseParams = new GetPresenceResponseParams(results);
                Gson gson = new GsonBuilder().create();
                // The reply carries the presences as a JSON string in its first element, which
                // Gson decodes here into Presence objects.
                Presence[] presences = gson.fromJson(responseParams.getPresenceJson(), Presence[].class);

                addOrUpdatePresences(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        UserRepository userRepository = new UserRepository();
                        // User records get the same presences only after the presence repository
                        // write has succeeded.
                        userRepository.populatePresenceData(new RepositoryCallback.OnRepositoryCallback() {
                            @Override
                            public void onSuccess() {
                                if (listener != null) {
                                    // getPresenceData() returns everything held in the repository,
                                    // not only the contacts that were asked for.
                                    listener.onPresenceGet(getPresenceData());
                                }
                                if (notifySubscribers)
                                    notifyObservers(PresenceEvent.PRESENCE_GET);
                            }

                            @Override
                            public void onError(ApiError error) {
                                if (listener != null) {
                                    listener.onError(error);
                                }
                                if (notifySubscribers)
                                    notifyObservers(PresenceEvent.PRESENCE_ERROR, error);
                            }
                        }, Arrays.asList(presences));
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                        if (notifySubscribers)
                            notifyObservers(PresenceEvent.PRESENCE_ERROR, error);
                    }
                }, presences);
            }

            @Override
            public void onError(ApiError error, Object... results) {
                if (listener != null) {
                    listener.onError(error);
                }
                if (notifySubscribers)
                    notifyObservers(PresenceEvent.PRESENCE_ERROR, error);
            }
        }, new GetPresenceRequestParams(contacts));
    }

    @Override
    public List<Presence> getPresenceData() {
        return mPresenceRepository.getAll();
    }

    /**
     * Add or update the {@link Presence} data in the presence repository.
     *
     * @param callback An implementation of the {@link RepositoryCallback.OnRepositoryCallback}
     *                 interface for invoking methods on success and failure to
     *                 process the data.
     * @param presence {@link Presence} to be added or updated.
     */
    private void addOrUpdatePresences(RepositoryCallback.OnRepositoryCallback callback,
                                      Presence... presence) {
        mPresenceRepository.addOrUpdate(callback, presence);
    }

    @Override
    public void notifyObservers(final PresenceEvent event, final Object... args) {
        // Subscriber callbacks are posted to the main thread and run after this method returns, so
        // the internal listeners below hear the event first.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PresenceListener listener : mSubscriberList) {
                    if (event == PresenceEvent.PRESENCE_GET) {
                        listener.onPresenceGet();
                    } else if (event == PresenceEvent.PRESENCE_SET) {
                        listener.onPresenceSet();
                    } else if (event == PresenceEvent.PRESENCE_UPDATE) {
                        // UPDATE and ERROR read args[0], so callers must pass a Presence or an
                        // ApiError respectively; GET and SET ignore args.
                        listener.onPresenceStatusUpdate((Presence) args[0]);
                    } else if (event == PresenceEvent.PRESENCE_ERROR) {
                        listener.onPresenceError((ApiError) args[0]);
                    } else {
                        Log.d(TAG, "notifyObservers: Unknown error!");
                    }
                }
            }
        });

        // Same dispatch as above, but run synchronously on the current thread.
        for (PresenceListenerInternal listener : internalListeners) {
            if (event == PresenceEvent.PRESENCE_GET) {
                listener.onPresenceGet();
            } else if (event == PresenceEvent.PRESENCE_SET) {
                listener.onPresenceSet();
            } else if (event == PresenceEvent.PRESENCE_UPDATE) {
                listener.onPresenceStatusUpdate((Presence) args[0]);
            } else if (event == PresenceEvent.PRESENCE_ERROR) {
                listener.onPresenceError((ApiError) args[0]);
            } else {
                Log.d(TAG, "notifyObservers: Unknown error!");
            }
        }
    }

    @Override
    public void notificationReceived(Object... data) {
        // RequestManager passes the method name as data[0] and the notification's params, wrapped
        // in an Object[], as data[1].
        if (ServerMethods.PRESENCE_UPDATE.equals(data[0])) {
            final PresenceNotificationParams notificationParams = new PresenceNotificationParams(data[1]);
            final Presence presence;
            try {
                presence = notificationParams.toPresence();

                // Observers hear of an update only after it is stored; a repository error drops
                // the update without notifying anyone.
                addOrUpdatePresences(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        notifyObservers(PresenceEvent.PRESENCE_UPDATE, presence);
                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                }, presence);
            } catch (JSONException e) {
                // A malformed notification is logged and skipped, and nothing is stored.
                Log.d(TAG, "notificationReceived: error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void getPresenceInternal(GetPresenceListener listener, Integer... contacts) {
        // Internal reads never notify public subscribers.
        getPresence(listener, false, contacts);
    }

    @Override
    public void setPresenceInternal(int status, String description, SetPresenceListener listener) {
        setPresence(status, description, listener);
    }

    @Override
    public void subscribeInternal(PresenceListener listener) {
        this.subscribe(listener);
    }

    @Override
    public void unsubscribeInternal(PresenceListener listener) {
        this.unsubscribe(listener);
    }

    @Override
    public void subscribeInternalListener(PresenceListenerInternal listenerInternal) {
        // There is no duplicate check, so a listener added twice is called twice per event, and
        // each remove takes out only one of its entries.
        internalListeners.add(listenerInternal);
    }

    @Override
    public void unsubscribeInternalListener(PresenceListenerInternal listenerInternal) {
        internalListeners.remove(listenerInternal);
    }

    /**
     * Events dispatched by notifyObservers; UPDATE and ERROR each carry one argument.
     */
    protected enum PresenceEvent {
        PRESENCE_GET,
        PRESENCE_SET,
        PRESENCE_UPDATE,
        PRESENCE_ERROR
    }

    /**
     * Class for extracting the set presence response parameters.
     */
    class SetPresenceResponseParams {
        /**
         * Left false when parsing fails, which setPresence treats the same as a refusal.
         */
        boolean success;

        SetPresenceResponseParams(Object[] in_results) {
            JSONArray array = (JSONArray) in_results[0];
            try {
                success = array.getBoolean(0);
            } catch (JSONException exc) {
                Log.d(TAG, "SetPresenceResponseParams: error : " + exc.getLocalizedMessage());
            }
        }

        public boolean isSuccess() {
            return this.success;
        }
    }

    /**
     * Class for extracting the get presence response parameters.
     */
    class GetPresenceResponseParams {
        /**
         * Null when the reply's first element can't be read as a string.
         */
        String presenceJson;

        GetPresenceResponseParams(Object[] contactsResults) {
            JSONArray array = (JSONArray) contactsResults[0];
            try {
                presenceJson = array.getString(0);
            } catch (JSONException exc) {
                Log.d(TAG, "GetPresenceResponseParams: error: " + exc.getLocalizedMessage());
            }
        }

        public String getPresenceJson() {
            return presenceJson;
        }
    }

    /**
     * Class for creating the json array for get presence request parameters.
     */
    class GetPresenceRequestParams implements ParamsInterface {
        Object[] params;

        GetPresenceRequestParams(Object[] contacts) {
            params = contacts;
        }

        @Override
        public JSONArray getParams() {
            JSONArray paramsArray = new JSONArray();
            // For contacts 3 and 7 the params become [[3,7]], a single argument holding the list.
            // With no contacts, null is put as the only argument instead.
            if (params != null && params.length != 0) {
                for (Object contact : params) {
                    paramsArray.put(contact);
                }
                JSONArray wrappedParams = new JSONArray();
                wrappedParams.put(paramsArray);
                return wrappedParams;
            } else {
                paramsArray.put(null);
                return paramsArray;
            }
        }
    }

    /**
     * Class for creating the json array for set presence request parameters.
     */
    class SetPresenceRequestParams implements ParamsInterface {
        int status;
        String description;

        SetPresenceRequestParams(int status, String description) {
            this.status = status;
            this.description = description;
        }

        @Override
        public JSONArray getParams() {
            JSONArray params = new JSONArray();
            // The params are positional, status first and then description, so status 2 with
            // "Busy" gives [2,"Busy"].
            params.put(status);
            params.put(description);
            return params;
        }
    }

    /**
     * Class for extracting the presence notification parameters.
     */
    class PresenceNotificationParams {
        Object data;

        PresenceNotificationParams(Object data) {
            this.data = data;
        }

        Presence toPresence() throws JSONException {
            // data is the Object[] built by RequestManager's varargs call, and its first element
            // is the notification's params array. Positions 0, 1 and 2 hold contact id, status and
            // description, and a missing or non-numeric entry throws JSONException.
            JSONArray array = (JSONArray) ((Object[]) data)[0];
            int contact = array.getInt(0);
            int status = array.getInt(1);
            String description = array.getString(2);
            return new Presence(contact, status, description);
        }
    }
}
