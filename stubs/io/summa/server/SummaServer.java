// Stand-in for the messenger's server, written from the client's calls: the WebSocket requests and notifications.
package io.summa.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A small working stand-in for the messenger's server, on loopback. The client library sends
 * {"seq":n,"method":m,"params":[..]} over one WebSocket; the answer is
 * {"seq":n,"method":"_result"|"_error","params":[..]}, and notifications carry no seq. Files go
 * over HTTP ({@link Files}). The state ({@link State}) is read from a JSON data file at start.
 * All requests, closes and HTTP changes run under the state's lock.
 */
public class SummaServer {

    private final int wsPort;
    private final int httpPort;
    private final File data;
    State state;
    private final Map<WebSocket, Session> sessions = new LinkedHashMap<>();
    private Endpoint endpoint;
    private HttpServer http;
    private ExecutorService httpThreads;
    private ScheduledExecutorService writeWatch;

    /** One WebSocket connection; user is null until a connect succeeds. */
    static class Session {
        final WebSocket conn;
        State.User user;
        /** Handed out by connect; the HTTP URLs carry it with the uid. */
        String sepa;

        Session(WebSocket conn) {
            this.conn = conn;
        }
    }

    /** A refused request, answered with "_error". */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    public SummaServer(int wsPort, int httpPort, File data) {
        this.wsPort = wsPort;
        this.httpPort = httpPort;
        this.data = data;
    }

    /** Args (all optional): wsPort httpPort dataFile. */
    public static void main(String[] args) throws Exception {
        int wsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        File data = new File(args.length > 2 ? args[2] : "stubs/io/summa/server/data.json");
        new SummaServer(wsPort, httpPort, data).start();
        System.out.println("Server stand-in listening: ws://127.0.0.1:" + wsPort + "  http://127.0.0.1:" + httpPort
                + "  (data " + data.getPath() + ")");
    }

    /** Loads the data and returns once both ports listen. */
    public void start() throws IOException, InterruptedException {
        state = State.load(data, "127.0.0.1:" + httpPort);
        endpoint = new Endpoint(new InetSocketAddress("127.0.0.1", wsPort));
        endpoint.start();
        if (!endpoint.started.await(10, TimeUnit.SECONDS) || endpoint.failure != null) {
            endpoint.stop();
            throw new IOException("WebSocket port " + wsPort + " not opened", endpoint.failure);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new Files(this));
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.start();
        // Java-WebSocket can lose a write demand: when a message is queued while its selector is
        // finishing the previous write, the selector then resets the connection to read-only and
        // the message waits. A message left queued is demanded again.
        writeWatch = Executors.newSingleThreadScheduledExecutor();
        writeWatch.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (WebSocket conn : endpoint.getConnections()) {
                    if (conn.isOpen() && !((WebSocketImpl) conn).outQueue.isEmpty()) {
                        endpoint.onWriteDemand(conn);
                    }
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Closes every connection and frees both ports. */
    public void stop() throws InterruptedException {
        if (writeWatch != null) {
            writeWatch.shutdownNow();
        }
        if (endpoint != null) {
            endpoint.stop(1000);
        }
        if (http != null) {
            http.stop(0);
        }
        if (httpThreads != null) {
            httpThreads.shutdownNow();
        }
    }

    private class Endpoint extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Endpoint(InetSocketAddress address) {
            // The client asks for permessage-deflate.
            super(address, Collections.<Draft>singletonList(new Draft_6455(new PerMessageDeflateExtension())));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (state) {
                sessions.put(conn, new Session(conn));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (state) {
                Session s = sessions.remove(conn);
                if (s != null && s.user != null) {
                    logOut(s);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            request(conn, text);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }
    }

    private void request(WebSocket conn, String text) {
        int seq;
        String method;
        JsonArray params;
        try {
            JsonObject request = new JsonParser().parse(text).getAsJsonObject();
            seq = request.get("seq").getAsInt();
            method = request.get("method").getAsString();
            params = request.has("params") && request.get("params").isJsonArray()
                    ? request.getAsJsonArray("params") : new JsonArray();
        } catch (RuntimeException e) {
            return;
        }
        synchronized (state) {
            JsonObject reply;
            try {
                reply = envelope(seq, "_result", handle(sessions.get(conn), method, params));
            } catch (RuntimeException e) {
                // A refusal, or params of the wrong shape.
                reply = envelope(seq, "_error", array(e instanceof Refused ? e.getMessage() : e.toString()));
            }
            send(conn, reply);
        }
    }

    private JsonArray handle(Session s, String method, JsonArray p) {
        if (method.equals("connect")) {
            return connect(s, str(p, 0), str(p, 1));
        }
        if (s.user == null) {
            throw new Refused("Not logged in");
        }
        State.User u = s.user;
        switch (method) {
            case "getData":
                return array(true);
            case "disconnect":
                // The client closes the socket next; the server answers that close.
                logOut(s);
                return array(true);
            case "getUserData": {
                JsonArray users = new JsonArray();
                if (isNull(p, 0)) {
                    users.add(state.userJson(u));
                } else {
                    for (int id : ids(p, 0)) {
                        if (state.user(id) != null) {
                            users.add(state.userJson(state.user(id)));
                        }
                    }
                }
                return array(users.toString());
            }
            case "getRoster2":
                return array(state.getRoster2(u, isNull(p, 0) ? null : p.get(0).getAsInt()).toString());
            case "setTagged":
                u.tagged = state.others(ids(p, 0), u);
                rosterChanged(s);
                return array(true);
            case "addPrivateGroup": {
                State.Group g = new State.Group(state.nextId(), str(p, 1), "5", state.others(ids(p, 0), u));
                u.private_groups.add(g);
                rosterChanged(s);
                return array(g.id);
            }
            case "deletePrivateGroup":
                u.private_groups.remove(privateGroup(u, p));
                rosterChanged(s);
                return array(true);
            case "addMembersPrv": {
                State.Group g = privateGroup(u, p);
                List<Integer> members = new ArrayList<>(g.members);
                members.addAll(ids(p, 1));
                g.members = state.others(members, u);
                rosterChanged(s);
                return array(true);
            }
            case "deleteMembersPrv": {
                State.Group g = privateGroup(u, p);
                g.members.removeAll(ids(p, 1));
                rosterChanged(s);
                return array(true);
            }
            case "updateGroups":
                u.group_order = ids(p);
                return array(true);
            case "updateGroupNamePrv":
                privateGroup(u, p).label = str(p, 1);
                rosterChanged(s);
                return array(true);
            case "getPresence": {
                JsonArray presences = new JsonArray();
                for (State.User o : state.users) {
                    if (isNull(p, 0) || ids(p, 0).contains(o.uid)) {
                        presences.add(State.presenceJson(o));
                    }
                }
                return array(presences.toString());
            }
            case "setPresence":
                u.presence = p.get(0).getAsInt();
                u.presenceMessage = isNull(p, 1) ? null : str(p, 1);
                pushPresence(s, u);
                return array(true);
            case "getUserConfig":
                return array(u.config == null ? "[]" : u.config.toString());
            case "updatePassword":
                if (!u.password.equals(str(p, 0))) {
                    throw new Refused("Old password does not match");
                }
                u.password = str(p, 1);
                return array(true);
            case "responseOnPictureUpload":
                // 0 turns the last uploaded avatar down: the image before it comes back.
                if (p.get(0).getAsInt() == 0 && u.previousImage != null) {
                    u.image = u.previousImage;
                    u.previousImage = null;
                    userChanged(u);
                }
                return array(true);
            case "getCdr":
                return array(state.cdr(u).toString());
            case "setToken":
                u.token = str(p, 0);
                return array(true);
            default:
                if (method.startsWith("conf2")) {
                    return chat(s, u, method, p);
                }
                throw new Refused("Unknown method: " + method);
        }
    }

    /** Right credentials: [true, uid, sepa]; wrong ones: [false, message, -2], which the client maps to "unauthorized". */
    private JsonArray connect(Session s, String username, String password) {
        State.User user = null;
        for (State.User u : state.users) {
            if (u.username.equals(username) && u.password.equals(password)) {
                user = u;
            }
        }
        if (user == null) {
            return array(false, "Wrong username or password", -2);
        }
        if (s.user != null) {
            logOut(s);
        }
        boolean firstSession = sessionsOf(user).isEmpty();
        s.user = user;
        s.sepa = UUID.randomUUID().toString().replace("-", "");
        if (firstSession && user.presence == 0) {
            user.presence = 1;
            pushPresence(s, user);
        }
        return array(true, user.uid, s.sepa);
    }

    /** Ends a session's login; the user goes offline with its last session. */
    private void logOut(Session s) {
        State.User user = s.user;
        s.user = null;
        s.sepa = null;
        if (sessionsOf(user).isEmpty() && user.presence != 0) {
            user.presence = 0;
            pushPresence(s, user);
        }
    }

    /** The conf2* requests. Room member status: 1 active, 2 left, 3 deleted. */
    private JsonArray chat(Session s, State.User u, String method, JsonArray p) {
        if (method.equals("conf2Create")) {
            return array(create(s, u, str(p, 0), isNull(p, 1) ? new ArrayList<Integer>() : ids(p, 1)));
        }
        if (method.equals("conf2GetAllRooms")) {
            JsonArray rooms = new JsonArray();
            for (State.Room r : state.rooms) {
                if (r.status(u.uid) == 1 || r.status(u.uid) == 2) {
                    rooms.add(State.roomJson(r, u));
                }
            }
            return array(rooms);
        }
        if (method.equals("conf2SetMessageState")) {
            return setMessageState(s, u, p.get(0).getAsInt(), p.get(1).getAsInt());
        }
        State.Room r = state.room(p.get(0).getAsInt());
        int status = r == null ? 0 : r.status(u.uid);
        if (status == 0 || status == 3) {
            throw new Refused("Not a room of this user");
        }
        switch (method) {
            case "conf2SendMessage": {
                if (r.type == 1) {
                    // A one-to-one room comes back for a user who had left or deleted it.
                    for (int id : r.members.keySet()) {
                        r.members.put(id, 1);
                    }
                } else if (status != 1) {
                    throw new Refused("Not an active member");
                }
                State.Message m = new State.Message();
                m.id = state.nextId();
                m.sender = u.uid;
                m.type = p.get(1).getAsInt();
                m.data = str(p, 2);
                m.sent = State.now();
                r.messages.add(m);
                pushRoom(r, s, "onConf2Message", array(r.type, r.id, State.messageJson(m)));
                JsonObject sent = new JsonObject();
                sent.addProperty("msg_id", m.id);
                sent.addProperty("sent_time", m.sent);
                return array(sent);
            }
            case "conf2GetChatHistory":
                return array(history(r, isNull(p, 1) ? null : p.get(1).getAsInt(), isNull(p, 2) ? null : p.get(2).getAsInt()));
            case "conf2Leave":
                if (status == 1) {
                    pushRoom(r, s, "onConf2Leave", array(r.id, u.uid));
                    r.members.put(u.uid, 2);
                }
                return array(true);
            case "conf2Rejoin": {
                r.members.put(u.uid, 1);
                if (status != 1) {
                    pushRoom(r, s, "onConf2Join", array(r.id, u.uid));
                }
                JsonArray members = new JsonArray();
                for (int id : r.active()) {
                    members.add(id);
                }
                return array(members);
            }
            case "conf2Delete":
                r.members.put(u.uid, 3);
                if (status == 1 && r.type == 2) {
                    pushRoom(r, s, "onConf2Leave", array(r.id, u.uid));
                }
                return array(true);
            case "conf2SetName":
                requireActive(status);
                r.name = str(p, 1);
                pushRoom(r, s, "onConf2NameUpdate", array(r.id, u.uid, r.name));
                return array(true);
            case "conf2Invite": {
                requireActive(status);
                if (r.type != 2 || isNull(p, 1)) {
                    throw new Refused("Only group rooms take invitations");
                }
                List<Integer> before = r.active();
                List<Integer> invited = new ArrayList<>();
                for (int id : state.others(ids(p, 1), u)) {
                    if (r.status(id) != 1) {
                        r.members.put(id, 1);
                        invited.add(id);
                    }
                }
                for (int id : invited) {
                    announce(r, state.user(id), null);
                    for (int member : before) {
                        push(state.user(member), s, "onConf2Join", array(r.id, id));
                    }
                }
                return array(true);
            }
            default:
                throw new Refused("Unknown method: " + method);
        }
    }

    private static void requireActive(int status) {
        if (status != 1) {
            throw new Refused("Not an active member");
        }
    }

    /** conf2Create [name, [ids]]: one other user gives the one-to-one room (the existing one if any). */
    private int create(Session s, State.User u, String name, List<Integer> ids) {
        List<Integer> others = state.others(ids, u);
        if (others.isEmpty()) {
            throw new Refused("No participants");
        }
        State.Room r = others.size() == 1 ? state.privateRoom(u.uid, others.get(0)) : null;
        if (r != null) {
            for (int id : r.members.keySet()) {
                if (r.status(id) != 1) {
                    r.members.put(id, 1);
                    announce(r, state.user(id), s);
                }
            }
            return r.id;
        }
        r = new State.Room();
        r.id = state.nextId();
        r.type = others.size() == 1 ? 1 : 2;
        r.name = name;
        r.created = State.now();
        r.members.put(u.uid, 1);
        for (int id : others) {
            r.members.put(id, 1);
        }
        for (int id : r.members.keySet()) {
            announce(r, state.user(id), s);
        }
        state.rooms.add(r);
        return r.id;
    }

    /**
     * onConf2Start [roomType, roomId, name, created, [uids]] to a user's sessions. The client
     * makes a one-to-one room of a single uid (the other user, as the receiver sees it) and a
     * group room of more (all active members, the receiver included).
     */
    private void announce(State.Room r, State.User to, Session except) {
        JsonArray ids = new JsonArray();
        for (int id : r.type == 1 ? new ArrayList<>(r.members.keySet()) : r.active()) {
            if (r.type == 2 || id != to.uid) {
                ids.add(id);
            }
        }
        push(to, except, "onConf2Start", array(r.type, r.id, r.name == null ? "" : r.name, r.created, ids));
    }

    /** The three history forms: [id, n] n before id; [null, n] the last n; [id, null] all after id. Oldest first. */
    private static JsonArray history(State.Room r, Integer msgId, Integer count) {
        List<State.Message> list = new ArrayList<>();
        for (State.Message m : r.messages) {
            if (msgId == null || (count != null ? m.id < msgId : m.id > msgId)) {
                list.add(m);
            }
        }
        if (count != null && list.size() > count) {
            list = list.subList(list.size() - count, list.size());
        }
        JsonArray array = new JsonArray();
        for (State.Message m : list) {
            array.add(State.messageJson(m));
        }
        return array;
    }

    /** conf2SetMessageState [msgId, status] by a receiver; the sender hears [roomId, msgId, status]. */
    private JsonArray setMessageState(Session s, State.User u, int msgId, int status) {
        for (State.Room r : state.rooms) {
            for (State.Message m : r.messages) {
                if (m.id == msgId) {
                    if (r.status(u.uid) == 0 || m.sender == u.uid) {
                        throw new Refused("Not a message to this user");
                    }
                    if (status > m.status) {
                        m.status = status;
                        push(state.user(m.sender), s, "onConf2MessageState", array(r.id, m.id, status));
                    }
                    return array(true);
                }
            }
        }
        throw new Refused("Unknown message " + msgId);
    }

    private static State.Group privateGroup(State.User u, JsonArray p) {
        int id = p.get(0).getAsInt();
        for (State.Group g : u.private_groups) {
            if (g.id == id) {
                return g;
            }
        }
        throw new Refused("Not a private group of this user: " + id);
    }

    /** The session's own roster changed: every session of the user, this one too, fetches the changes. */
    private void rosterChanged(Session s) {
        push(s.user, null, "onRosterUpdate", new JsonArray());
    }

    /** Data a roster shows changed (the avatar): the user reloads it, everyone else's roster changed. */
    void userChanged(State.User u) {
        push(u, null, "onUserData", array(u.uid));
        for (Session t : sessions.values()) {
            if (t.user != null && t.user != u) {
                send(t.conn, envelope(null, "onRosterUpdate", new JsonArray()));
            }
        }
    }

    private void pushPresence(Session except, State.User u) {
        for (Session t : sessions.values()) {
            if (t.user != null && t != except) {
                send(t.conn, envelope(null, "presenceUpdate", array(u.uid, u.presence, u.presenceMessage)));
            }
        }
    }

    /** A notification to the active members of a room, but not to one session. */
    private void pushRoom(State.Room r, Session except, String method, JsonArray params) {
        for (int id : r.active()) {
            push(state.user(id), except, method, params);
        }
    }

    /** A notification to every session of a user except one (null: all). */
    private void push(State.User to, Session except, String method, JsonArray params) {
        for (Session t : sessionsOf(to)) {
            if (t != except) {
                send(t.conn, envelope(null, method, params));
            }
        }
    }

    private List<Session> sessionsOf(State.User user) {
        List<Session> list = new ArrayList<>();
        for (Session t : sessions.values()) {
            if (t.user == user) {
                list.add(t);
            }
        }
        return list;
    }

    /** The logged-in session with this uid and sepa, for the HTTP side; null if none. */
    State.User sessionUser(int uid, String sepa) {
        for (Session t : sessions.values()) {
            if (t.user != null && t.user.uid == uid && t.sepa.equals(sepa)) {
                return t.user;
            }
        }
        return null;
    }

    int httpPort() {
        return httpPort;
    }

    private static JsonObject envelope(Integer seq, String method, JsonArray params) {
        JsonObject json = new JsonObject();
        if (seq != null) {
            json.addProperty("seq", seq);
        }
        json.addProperty("method", method);
        json.add("params", params);
        return json;
    }

    private static void send(WebSocket conn, JsonObject message) {
        if (conn.isOpen()) {
            try {
                // toString keeps null members, which the client needs (e.g. "sent_time": null).
                conn.send(message.toString());
            } catch (RuntimeException closing) {
                // The connection closed meanwhile.
            }
        }
    }

    /** A JSON array of booleans, numbers, strings, JSON values and nulls. */
    private static JsonArray array(Object... values) {
        JsonArray array = new JsonArray();
        for (Object v : values) {
            if (v == null) {
                array.add(JsonNull.INSTANCE);
            } else if (v instanceof JsonElement) {
                array.add((JsonElement) v);
            } else if (v instanceof Number) {
                array.add((Number) v);
            } else if (v instanceof Boolean) {
                array.add((Boolean) v);
            } else {
                array.add(v.toString());
            }
        }
        return array;
    }

    private static boolean isNull(JsonArray p, int i) {
        return p.size() <= i || p.get(i).isJsonNull();
    }

    private static String str(JsonArray p, int i) {
        return isNull(p, i) ? null : p.get(i).getAsString();
    }

    /** The ids in p[i]; none when it is null. */
    private static List<Integer> ids(JsonArray p, int i) {
        return isNull(p, i) ? new ArrayList<Integer>() : ids(p.get(i).getAsJsonArray());
    }

    private static List<Integer> ids(JsonArray array) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsInt());
        }
        return list;
    }
}
