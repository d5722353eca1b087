/*
 * Registers this device's push token with the server through the request manager. Once the API
 * reports ready, it subscribes tokenListener to the instance-ID service and sends the token that
 * service currently holds, so later tokens are sent as they arrive. Both automatic sends ignore
 * the outcome through empty callbacks, while direct callers of setToken learn it through their own
 * listener.
 */
package io.summa.lib;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.pushnotification.PushNotificationManagerInterface;
import io.summa.lib.pushnotification.SetTokenListener;
import io.summa.lib.pushnotification.firebase.FirebaseTokenListener;
import io.summa.lib.pushnotification.firebase.LibFirebaseInstanceIDService;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;

import org.json.JSONArray;

public class PushNotificationManager extends BaseManager<SetTokenListener, PushNotificationManager.TokenEvent>
        implements ApiReadyListener, PushNotificationManagerInterface {

    public static final String TAG = PushNotificationManager.class.getName();

    private RequestManager requestManager;

    protected PushNotificationManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public void registerApiController(Api apiController) {
        super.registerApiController(apiController);
        // Sending waits for the ready signal rather than happening at registration.
        apiController.apiReadySubscribe(this);
    }

    @Override
    public void onApiReady() {
        // Subscribing here means every token delivered after the API is ready is also sent to the
        // server.
        LibFirebaseInstanceIDService.subscribe(tokenListener);
        setToken(new SetTokenListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ApiError error) {
            }
        }, LibFirebaseInstanceIDService.getToken());
    }

    @Override
    public void onApiConnecting() {

    }

    @Override
    public void onApiDisconnected() {

    }

    @Override
    public void setToken(final SetTokenListener listener, String token) {
        // The listener is called without a null check, so callers must pass one; the automatic
        // sends pass empty ones.
        requestManager.sendMessage(ServerMethods.SET_TOKEN, new RequestListener() {
            @Override
            public void onResponse(Object... results) {
                listener.onSuccess();
            }

            @Override
            public void onError(ApiError error, Object... results) {
                listener.onError(error);
            }
        }, new SetTokenRequestParams(token));
    }

    /**
     * The field initializer runs during construction, so this listener exists before onApiReady
     * can use it even though it is declared below.
     */
    FirebaseTokenListener tokenListener = new FirebaseTokenListener() {
        @Override
        public void onTokenReceived(String token) {
            setToken(new SetTokenListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ApiError error) {
                }
            }, token);
        }
    };

    private class SetTokenRequestParams implements ParamsInterface {

        private String token;

        protected SetTokenRequestParams(String token) {
            this.token = token;
        }

        @Override
        public JSONArray getParams() {
            // The token is the single positional argument.
            JSONArray params = new JSONArray();
            params.put(token);
            return params;
        }
    }

    enum TokenEvent {
        ON_SUCCESS,
        ON_ERROR,
    }

    @Override
    public void notifyObservers(TokenEvent event, Object... info) {

    }
}
