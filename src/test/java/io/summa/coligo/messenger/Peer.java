package io.summa.coligo.messenger;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second party on the same server: another user's client that speaks the protocol directly.
 */
public final class Peer implements AutoCloseable {

    private final AtomicInteger sequence = new AtomicInteger(1000000);
    private final Map<Integer, CompletableFuture<JSONObject>> replies = new ConcurrentHashMap<>();
    private final BlockingQueue<JSONObject> notifications = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;

    private Peer() throws InterruptedException {
        socket = new WebSocketClient(URI.create("ws://127.0.0.1:" + TestApp.serverPort() + "/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (message.has("seq")) {
                        CompletableFuture<JSONObject> reply = replies.remove(message.getInt("seq"));
                        if (reply != null) {
                            reply.complete(message);
                        }
                    } else {
                        notifications.add(message);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(text, e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue("peer could not connect", socket.connectBlocking(10, TimeUnit.SECONDS));
    }

    public static Peer login(String username, String password) throws Exception {
        Peer peer = new Peer();
        JSONArray result = peer.call("connect", username, password, 0, JSONObject.NULL, "peer", 0);
        assertTrue("peer login refused: " + result, result.getBoolean(0));
        return peer;
    }

    /**
     * Sends a request and returns the reply's params; a refusal ("_error") fails.
     */
    public JSONArray call(String method, Object... params) throws Exception {
        int seq = sequence.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        replies.put(seq, reply);
        JSONObject request = new JSONObject();
        request.put("seq", seq);
        request.put("method", method);
        JSONArray array = new JSONArray();
        for (Object param : params) {
            array.put(param);
        }
        request.put("params", array);
        socket.send(request.toString());
        JSONObject message = reply.get(10, TimeUnit.SECONDS);
        if ("_error".equals(message.getString("method"))) {
            throw new AssertionError(method + " refused: " + message);
        }
        return message.getJSONArray("params");
    }

    /**
     * Waits for the next notification with this name (skipping others) and returns its params.
     */
    public JSONArray await(String name) throws Exception {
        return await(name, params -> true);
    }

    /**
     * Waits for a notification with this name whose params pass the check, skipping others.
     */
    public JSONArray await(String name, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            JSONObject message = notifications.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && name.equals(message.getString("method"))
                    && check.test(message.getJSONArray("params"))) {
                return message.getJSONArray("params");
            }
        }
        throw new AssertionError("no " + name + " notification");
    }

    public interface Check {
        boolean test(JSONArray params) throws JSONException;
    }

    @Override
    public void close() throws InterruptedException {
        socket.closeBlocking();
    }
}
