/*
 * Fetches the call log from the server and hands it out as CallLogItem lists. Each fetch sends
 * CALL_LIST_GET with no parameters, reads the first reply element as a JSON string and maps it
 * through Gson. Then, on the main thread, it reports the list or an ApiError to subscribers, to a
 * one-off callback, or to both. The no-argument form reaches only subscribers, and the callback
 * form reaches only its callback.
 */
package io.summa.lib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.summa.lib.call.CallListListener;
import io.summa.lib.call.CallManagerInterface;
import io.summa.lib.call.GetCallListCallback;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.CallLogItem;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.thread.ThreadManagerInterface;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CallManager provides access to phone call related data (like call logs' information).
 */
public class CallManager extends BaseManager<CallListListener, CallManager.CallEvent>
        implements CallManagerInterface {

    public static final String TAG = CallManager.class.getSimpleName();

    private ThreadManagerInterface threadManager;
    private RequestManagerInterface requestManager;

    public CallManager(RequestManagerInterface requestManager) {
        this.requestManager = requestManager;
        this.threadManager = ThreadManager.getThreadManager();
    }

    @Override
    public void getCallList() {
        getCallList(null, true);
    }

    @Override
    public void getCallList(GetCallListCallback callback) {
        getCallList(callback, false);
    }

    @Override
    public void getCallList(final GetCallListCallback callback,
                            final boolean shouldNotifySubscribers) {
        requestManager.sendMessage(ServerMethods.CALL_LIST_GET,
                new RequestListener() {
                    @Override
                    public void onResponse(Object... response) {
                        // CallListResponse leaves the JSON null when element 0 cannot be read, and
                        // the check below turns that into GENERIC_SERVER_ERROR.
                        CallListResponse callListResponse = new CallListResponse(response);
                        // A reply without the list is an error.
                        if (callListResponse.getJson() == null) {
                            onError(ApiError.GENERIC_SERVER_ERROR);
                            return;
                        }

                        // Only fields marked with Gson's @Expose in CallLogItem are filled; all
                        // other fields keep their defaults.
                        final Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation().create();
                        // Arrays.asList gives a fixed-size list, so receivers cannot add or remove
                        // items. For example, the string [] becomes an empty list and still counts
                        // as success.
                        final List<CallLogItem> callLogItems =
                                Arrays.asList(gson.fromJson(callListResponse.getJson(),
                                        CallLogItem[].class));

                        // Both receivers are called inside the same main-thread task, subscribers
                        // first.
                        threadManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (shouldNotifySubscribers) {
                                    notifyObservers(CallEvent.CALL_LIST_GET, callLogItems);
                                }

                                if (callback != null) {
                                    callback.onCallListGet(callLogItems);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final ApiError error, Object... data) {
                        // Errors follow the same routing as results: subscribers hear them only
                        // when shouldNotifySubscribers is set, and the callback only when it is
                        // not null.
                        threadManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (shouldNotifySubscribers) {
                                    notifyObservers(CallEvent.ON_ERROR, error);
                                }

                                if (callback != null) {
                                    callback.onError(error);
                                }
                            }
                        });
                    }
                }, new EmptyParams());
    }

    @Override
    public void notifyObservers(CallEvent event, Object... data) {
        // Runs on the calling thread; this class calls it only from main-thread tasks. data[0]
        // must be a List of CallLogItem for CALL_LIST_GET and an ApiError for ON_ERROR.
        for (CallListListener listener : mSubscriberList) {
            switch (event) {
                case CALL_LIST_GET:
                    listener.onCallListGet((List<CallLogItem>) data[0]);
                    break;
                case ON_ERROR:
                    listener.onError((ApiError) data[0]);
                    break;
            }
        }
    }

    enum CallEvent {
        CALL_LIST_GET, ON_ERROR
    }

    private class EmptyParams implements ParamsInterface {

        @Override
        public JSONArray getParams() {
            return new JSONArray();
        }
    }

    /**
     * Helper class responsible for providing successful Cdr response attributes received from
     * server.
     */
    private class CallListResponse {
        private String json;

        CallListResponse(Object[] data) {
            // Android's JSONArray.getString returns the text form of a non-null element and throws
            // for a missing or null one. That exception is only logged, leaving json null.
            JSONArray array = (JSONArray) data[0];
            try {
                json = array.getString(0);
            } catch (JSONException e) {
                Log.d(TAG, "GetUserDataResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        public String getJson() {
            return json;
        }
    }

}
