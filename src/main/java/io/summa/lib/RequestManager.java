/*
 * Carries JSON requests, replies and server-pushed notifications over one WebSocket. Each outgoing
 * request gets a sequence number, and its listener waits in pendingRequests until a reply with the
 * same seq arrives or the timeout checker fails it. Incoming messages without a seq are routed by
 * method name to at most one notification listener each. Connection changes from the connection
 * manager and socket events drive reconnects and the API's disconnected state. Replies and
 * notifications are handled on the thread manager's executor, while the timeout check runs on the
 * Handler's thread.
 */
package io.summa.lib;

import android.os.Handler;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import io.summa.lib.connection.ConnectionListener;
import io.summa.lib.connection.ConnectionManagerInterface;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.thread.ThreadManagerInterface;
import io.summa.lib.websocket.ServerNotificationListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager implements ConnectionListener, RequestManagerInterface {

    private Api apiController;

    /**
     * A request is failed on the second timer pass that sees it, and passes run REQUEST_TIMEOUT ms
     * apart.
     */
    public static final int REQUEST_TIMEOUT = 10000;
    /**
     * Seq given to incoming messages that lack "seq"; nextSequence starts counting at 1.
     */
    private static final int SEQ_RES_FOR_NOTIFICATION = -1;

    /**
     * Concurrent because replies are removed on the executor thread while the timer iterates on
     * the Handler's thread.
     */
    private ConcurrentHashMap<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * One listener per method name; a later subscription for the same name replaces the earlier
     * one.
     */
    private HashMap<String, ServerNotificationListener> notificationListeners = new HashMap<>();

    /**
     * Static, so numbers are shared across every RequestManager in the process.
     */
    private static AtomicInteger sequence = new AtomicInteger();

    private WebSocket webSocket;
    private ConnectionManagerInterface connectionManager;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, which must have
     * one, and timeoutChecker runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            Log.d("RequestManager", "Timer is checking requests.");
            // ConcurrentHashMap iteration tolerates removals made inside this loop. A request is
            // taken out of the map before its listener hears of the timeout, so a reply removed
            // at the same time gets either the reply or the timeout, never both.
            for (int seq : pendingRequests.keySet()) {
                PendingRequest request = pendingRequests.get(seq);
                // checkExpired only marks a request on its first pass and reports it expired on
                // the next. A request added 3 s before a pass is marked then and fails on the
                // following pass, about 13 s after sending; one added just after a pass waits
                // nearly 20 s.
                if (request != null && request.checkExpired() && pendingRequests.remove(seq, request)) {
                    if (request.getListener() != null) {
                        Log.d("RequestManager", "Delete req with seq: " + seq);
                        request.getListener().onError(ApiError.REQUEST_TIMEOUT);
                    }
                    // The entry is already gone, so this call only cancels the timer once the map
                    // is empty.
                    removePendingRequest(seq);
                }
            }
            // Each posted run is used up when it executes, so the checker reposts itself only
            // while requests remain.
            if (!pendingRequests.isEmpty()) {
                scheduleTimeoutCheck();
            }
        }
    };

    private ThreadManagerInterface threadExecutor = ThreadManager.getThreadManager();

    /**
     * Creates the web socket for the server and subscribes to connection updates.
     */
    protected RequestManager(String serverUrl, Api apiController) {

        try {
            // The socket is only created here; connecting happens later in connectToServer.
            webSocket = createWebSocket(serverUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connectionManager = apiController.getConnectionManager();
        // From here on, onConnectionUpdate drives connecting and disconnecting.
        connectionManager.subscribe(this);
        this.apiController = apiController;
    }

    private WebSocket createWebSocket(String serverUrl) throws IOException {
        // Connect attempts time out after 5000 ms, and permessage-deflate asks the server for
        // compressed frames.
        return new WebSocketFactory()
                .setConnectionTimeout(5000)
                .createSocket(serverUrl)
                .addListener(webSocketListener)
                .addExtension("permessage-deflate");
    }

    public String getServerAddress() {
        return webSocket.getSocket().getInetAddress().getHostName();
    }

    public boolean checkConnectionToServer() {
        return webSocket.isOpen();
    }

    public void connectToServer() {
        Log.d("RequestManager", "connectToServer: websocket state: " + webSocket.getState());
        try {
            // Skipping the CONNECTING and OPEN states avoids starting a second connection on top
            // of a live or pending one.
            if (webSocket.getState() != WebSocketState.CONNECTING
                    && webSocket.getState() != WebSocketState.OPEN) {
                WebSocket oldSocket = webSocket;
                // A socket from this library can connect only once, so recreate() builds a fresh
                // one with the same settings and the field switches to it. The connect runs in the
                // background and reports through webSocketListener.
                webSocket = oldSocket.recreate().connectAsynchronously();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        Log.d("RequestManager", "disconnect: websocket state: " + webSocket.getState());
        if (webSocket.getState() == WebSocketState.OPEN) {
            // The close reason marks this as a manual close, which onDisconnected checks.
            webSocket.disconnect(CloseReason.MANUAL_LOGOUT.toString());
        }
    }

    /**
     * Any Manager that wants to overwrite notification behaviour can subscribe here
     */
    public void subscribeToNotifications(String methodName, ServerNotificationListener serverNotificationListener) {
        if (serverNotificationListener != null) {
            // A null listener is ignored, so any existing entry for the method stays.
            notificationListeners.put(methodName, serverNotificationListener);
        }
    }

    private void notifyNotificationListeners(String methodName, Object... methodParams) {
        if (notificationListeners.get(methodName) != null) {
            // The method name goes first, followed by the params as one array argument, so
            // receivers see data[0] as the method and data[1] as an Object[].
            notificationListeners.get(methodName).notificationReceived(methodName, methodParams);
        }
    }

    /**
     * Method to send any kind of request to the server
     */
    public void sendMessage(String method, RequestListener managerCallback, ParamsInterface params) {
        Log.d("RequestManager", "sendMessage: invoked");
        // When offline, the request fails at once with NETWORK_NOT_CONNECTED without touching the
        // socket.
        if (connectionManager.isOnline()) {
            int requestSequence;
            // A sequence number is used up even when the socket turns out not to be open.
            requestSequence = nextSequence();

            if (webSocket.getState() == WebSocketState.OPEN) {
                try {
                    //Create and send message
                    RequestMessage message = new RequestMessage(method, requestSequence, params);
                    String completeJson = message.toJsonString();
                    Log.d("RequestManager", "sendMessage: completeJson:" + completeJson);
                    // The listener is registered before sendText so that a reply arriving quickly
                    // finds it.
                    addPendingRequest(requestSequence, managerCallback);
                    webSocket.sendText(completeJson);
                } catch (JSONException e) {
                    Log.d("RequestManager", "sendMessage: " + e.getLocalizedMessage());
                }
            } else {
                // While the socket is still CONNECTING the callback gets no call here; in any
                // other closed state it gets WEB_SOCKET_NOT_CONNECTED. A reconnect is then
                // attempted either way, and connectToServer skips it if one is already in
                // progress.
                if (managerCallback != null && webSocket.getState() != WebSocketState.CONNECTING) {
                    managerCallback.onError(ApiError.WEB_SOCKET_NOT_CONNECTED);
                }
                connectToServer();
            }
        } else if (managerCallback != null)
            managerCallback.onError(ApiError.NETWORK_NOT_CONNECTED);
    }

    private static int nextSequence() {
        return sequence.incrementAndGet();
    }

    private void addPendingRequest(int seq, RequestListener listener) {
        // The timer starts only when the map goes from empty to non-empty, because otherwise a
        // check is already scheduled.
        if (pendingRequests.isEmpty()) {
            scheduleTimeoutCheck();
        }
        pendingRequests.put(seq, new PendingRequest(listener));
    }

    @Override
    public void onConnectionUpdate() {
        // Going online reconnects, and going offline closes the socket, while pending requests
        // stay until the timer fails them.
        if (connectionManager.isOnline()) {
            Log.d("RequestManager", "onConnectionUpdate: online");
            connectToServer();
        } else {
            Log.d("RequestManager", "onConnectionUpdate: offline");
            webSocket = webSocket.disconnect();
        }
    }

    private void scheduleTimeoutCheck() {
        handler.postDelayed(timeoutChecker, REQUEST_TIMEOUT);
    }

    private void cancelTimeoutCheck() {
        handler.removeCallbacks(timeoutChecker);
    }

    private void removePendingRequest(int seq) {
        pendingRequests.remove(seq);
        if (pendingRequests.isEmpty()) {
            // Cancelling once the map is empty stops the timer from running with nothing to check.
            cancelTimeoutCheck();
        }
    }

    private WebSocketAdapter webSocketListener = new WebSocketAdapter() {
        @Override
        public void onTextMessage(WebSocket websocket, final String jsonString) throws Exception {
            super.onTextMessage(websocket, jsonString);
            // Handling moves off the socket's reading thread onto the thread manager's executor,
            // so the log line below may print before the message is processed.
            threadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Received a message. Delegate it to the matching listener.
                    try {
                        RequestMessage message = new RequestMessage(jsonString);
                        if (message.isNotification()) {
                            notifyNotificationListeners(message.getMethod(), message.getParams());
                        } else {
                            // Taking the request out of the map first makes later replies with the
                            // same seq, and the timeout check, skip it.
                            PendingRequest request = pendingRequests.remove(message.getSeq());
                            if (request != null) {
                                if (request.getListener() != null) {
                                    // A reply named ERROR fails the request with
                                    // GENERIC_SERVER_ERROR and passes the server's params along.
                                    if (message.getMethod().equals(ServerMethods.ERROR)) {
                                        request.getListener().onError(ApiError.GENERIC_SERVER_ERROR, message.getParams());
                                    } else {
                                        request.getListener().onResponse(message.getParams());
                                    }
                                }
                                // Again this only cancels the timer when nothing is left.
                                removePendingRequest(message.getSeq());
                            }
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            });
            Log.d("RequestManager", "onTextMessage: " + jsonString);
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            threadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("RequestManager", "onConnected: invoked");
                    // CONNECT is routed like a server notification with no params, so a manager
                    // subscribed to it hears of each new connection.
                    notifyNotificationListeners(ServerMethods.CONNECT);
                }
            });
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onError(websocket, cause);
            Log.d("RequestManager", "onError: " + cause.getLocalizedMessage());
            // Only a read I/O error marks the API disconnected; other socket errors are just
            // logged.
            if (cause.getError().equals(WebSocketError.IO_ERROR_IN_READING)) {
                apiController.setApiState(Api.State.DISCONNECTED);
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            Log.d("RequestManager", "onDisconnected: invoked");
            // When either close frame is missing, as when a connection drops without a closing
            // handshake, this handler does nothing.
            if (serverCloseFrame != null && clientCloseFrame != null) {
                // After a close this client started with ManualLogout, DISCONNECT listeners are
                // told and a new connection starts at once; any other close marks the API
                // disconnected.
                if (CloseReason.MANUAL_LOGOUT.matches(clientCloseFrame.getCloseReason())) {
                    notifyNotificationListeners(ServerMethods.DISCONNECT);
                    connectToServer();
                } else {
                    apiController.setApiState(Api.State.DISCONNECTED);
                }
            }
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onUnexpectedError(websocket, cause);
            Log.d("RequestManager", "onUnexpectedError: " + cause.getLocalizedMessage());
        }
    };


    /**
     * Holds a request's listener between sending and the reply or the timeout.
     */
    private class PendingRequest {
        private RequestListener listener;
        /**
         * Read and set only by the timeout checker, which turns it into a two-pass expiry.
         */
        private boolean checkedOnce = false;

        PendingRequest(RequestListener listener) {
            this.listener = listener;
        }

        public boolean checkExpired() {
            if (checkedOnce) {
                return true;
            } else {
                checkedOnce = true;
                return false;
            }
        }

        public RequestListener getListener() {
            return listener;
        }
    }

    /**
     * Wire form in both directions is {"seq":n,"method":m,"params":[...]}.
     */
    private class RequestMessage {
        private String method;
        private int seq;
        private JSONArray params;

        public RequestMessage(final String method, int seq, ParamsInterface params) {
            this.method = method;
            this.seq = seq;
            if (params == null) {
                // Null params are sent as an empty array.
                this.params = new JSONArray();
            } else {
                this.params = params.getParams();
            }
        }

        public RequestMessage(String jsonString) throws JSONException {
            JSONObject json = new JSONObject(jsonString);

            if (json.has("seq")) {
                seq = json.getInt("seq");
            } else {
                seq = SEQ_RES_FOR_NOTIFICATION;
            }

            // A missing method or params throws JSONException, which onTextMessage catches, and
            // the message is dropped.
            method = json.getString("method");
            params = json.getJSONArray("params");
        }

        public String toJsonString() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("seq", this.seq);
            jsonObject.put("method", method);
            jsonObject.put("params", params);
            return jsonObject.toString();
        }

        public boolean isNotification() {
            return this.seq == SEQ_RES_FOR_NOTIFICATION;
        }

        public String getMethod() {
            return method;
        }

        public int getSeq() {
            return seq;
        }

        public JSONArray getParams() {
            return params;
        }
    }

    /**
     * toString gives the text sent as the close reason, and matches compares a received reason,
     * returning false for null.
     */
    private enum CloseReason {
        MANUAL_LOGOUT("ManualLogout");

        private final String value;

        private CloseReason(String value) {
            this.value = value;
        }

        public boolean matches(String reason) {
            return reason != null && this.value.equals(reason);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
