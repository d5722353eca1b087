/*
 * A second user's client that speaks the server's JSON request protocol over a WebSocket, so tests
 * can act on the server alongside the app. Each request carries a sequence number: the socket
 * thread hands a message with "seq" to the future waiting on that number, and queues any other
 * message as a notification. login is the only way to build one; it connects, sends "connect" and
 * keeps the returned uid and sepa, which the HTTP upload and download paths embed. await and
 * assertNone drain the queue while idling the app's main thread, so the app keeps running while
 * the test waits.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second party on the same server: another user's client that speaks the protocol directly.
 */
public final class Peer implements AutoCloseable {

    /**
     * Sequence numbers are taken with incrementAndGet, so the first request sends seq 1000001.
     */
    private final AtomicInteger sequence = new AtomicInteger(1000000);
    /**
     * put runs on the test thread and remove on the socket thread, hence the concurrent map.
     */
    private final Map<Integer, CompletableFuture<JSONObject>> replies = new ConcurrentHashMap<>();
    /**
     * Unbounded; poll consumes every message it reads, including ones that do not match, so a
     * skipped notification is gone for later awaits.
     */
    private final BlockingQueue<JSONObject> notifications = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;
    private int uid;
    private String sepa;

    private Peer() throws InterruptedException {
        // The server listens on the port of the app's server_url resource, the same one TestApp
        // starts it on.
        socket = new WebSocketClient(URI.create("ws://127.0.0.1:" + TestApp.serverPort() + "/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (message.has("seq")) {
                        // remove ensures a future completes only once; a reply whose seq has no
                        // waiting future is dropped.
                        CompletableFuture<JSONObject> reply = replies.remove(message.getInt("seq"));
                        if (reply != null) {
                            reply.complete(message);
                        }
                    } else {
                        notifications.add(message);
                    }
                } catch (JSONException e) {
                    // This is thrown on the socket's thread, not the thread of the test waiting in
                    // call.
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
        // connectBlocking waits up to 10 s for the handshake; false fails the test.
        assertTrue("peer could not connect", socket.connectBlocking(10, TimeUnit.SECONDS));
    }

    public static Peer login(String username, String password) throws Exception {
        Peer peer = new Peer();
        // The reply's params hold a success flag at index 0, the uid at 1 and the sepa string at
        // 2.
        JSONArray result = peer.call("connect", username, password, 0, JSONObject.NULL, "peer", 0);
        assertTrue("peer login refused: " + result, result.getBoolean(0));
        peer.uid = result.getInt(1);
        peer.sepa = result.getString(2);
        return peer;
    }

    /**
     * Sends a request and returns the reply's params; a refusal ("_error") fails.
     */
    public JSONArray call(String method, Object... params) throws Exception {
        int seq = sequence.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        // The future is registered before the send. The reply may arrive on the socket thread
        // before send returns, and without a registered future it would be dropped.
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
        // Throws TimeoutException if no reply with this seq arrives within 10 s.
        JSONObject message = reply.get(10, TimeUnit.SECONDS);
        // A refusal comes back under the same seq, with method "_error" instead of a result.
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
        // The 15 s limit matches TestApp.waitFor.
        JSONArray params = poll(name, check, 15000);
        if (params == null) {
            throw new AssertionError("no " + name + " notification");
        }
        return params;
    }

    /**
     * Fails when a notification with this name arrives within the time.
     */
    public void assertNone(String name, long millis) throws Exception {
        // The whole window must pass with no match, so a passing call always takes the full
        // millis.
        JSONArray params = poll(name, p -> true, millis);
        if (params != null) {
            throw new AssertionError("unexpected " + name + ": " + params);
        }
    }

    private JSONArray poll(String name, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Each turn idles the app for 20 ms, then waits up to 20 ms for a message. For example,
        // awaiting "X" with "Y" then "X" queued discards "Y" and returns the params of "X".
        while (System.currentTimeMillis() < end) {
            // The app goes on meanwhile: its main thread runs what the network posts to it.
            TestApp.idle();
            JSONObject message = notifications.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && name.equals(message.getString("method"))
                    && check.test(message.getJSONArray("params"))) {
                return message.getJSONArray("params");
            }
        }
        return null;
    }

    public interface Check {
        /**
         * Like a Predicate, but reading the params may throw JSONException.
         */
        boolean test(JSONArray params) throws JSONException;
    }

    /**
     * Uploads a file over the server's HTTP side, as the app does, and returns its id.
     */
    public int upload(byte[] content, String mime) throws IOException {
        // A multipart form with a single part, field "Filedata" and file name "file", carrying the
        // content under the given MIME type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Filedata", "file", RequestBody.create(MediaType.parse(mime), content))
                .build();
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + (TestApp.serverPort() + 1) + "/upload/" + uid + "/" + sepa)
                .post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is the new file's id as decimal text; anything else throws
            // NumberFormatException.
            return Integer.parseInt(response.body().string());
        }
    }

    /**
     * Downloads a file by its id over the server's HTTP side.
     */
    public byte[] download(int fileId) throws IOException {
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + (TestApp.serverPort() + 1) + "/download/" + uid + "/" + sepa + "/" + fileId)
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().bytes();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // closeBlocking waits for the close handshake. Used in try-with-resources, it takes the
        // user offline by the end of the block, and RosterTest relies on that for presence.
        socket.closeBlocking();
    }
}
