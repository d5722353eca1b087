// Stand-in for the messenger's server, written from the client's calls: the state it serves, loaded from data.json.
package io.summa.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Users with their roster groups, shared groups, chat rooms with their messages, and call
 * records. Gson reads the data file straight into these classes (field names are the file's
 * keys); every change is kept here while the server runs and is never written back. The methods
 * render the state as the JSON the client reads.
 */
class State {

    /** Chat dates: UTC wall-clock without a zone, as the client parses them. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /** The favourites group has id 1 for every user; the client looks it up by that id. */
    static final int FAVOURITES = 1;
    /** The client rebuilds the group labelled "Online" from presence; its id is the client's constant. */
    static final int ONLINE_GROUP = 445;

    static class User {
        int uid;
        String username;
        String password;
        String first_name;
        String email;
        String sip_phone;
        /** A URL, or "" for no picture. */
        String image = "";
        /** Members of this user's favourites group. */
        List<Integer> tagged = new ArrayList<>();
        List<Group> private_groups = new ArrayList<>();
        /** Group ids in the order set by updateGroups; groups not listed follow. */
        List<Integer> group_order = new ArrayList<>();
        /** Sent as is by getUserConfig; null gives "[]". */
        JsonObject config;

        transient int presence;
        /** Null while the user has set no message. */
        transient String presenceMessage;
        transient String token;
        /** The image before the last avatar upload, restored by responseOnPictureUpload [0, ..]. */
        transient String previousImage;
        /** This user's roster as sent under each version, to answer getRoster2 with a delta. */
        transient TreeMap<Integer, Roster> rosters = new TreeMap<>();
    }

    static class Group {
        int id;
        String label;
        String type;
        List<Integer> members = new ArrayList<>();

        Group() {
        }

        Group(int id, String label, String type, List<Integer> members) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.members = members;
        }
    }

    static class Room {
        int id;
        /** 1 one-to-one, 2 group. */
        int type;
        String name;
        String created;
        /** uid to status: 1 active, 2 left, 3 deleted (the room is no longer listed for that user). */
        Map<Integer, Integer> members = new LinkedHashMap<>();
        /** Oldest first; ids grow. */
        List<Message> messages = new ArrayList<>();

        int status(int uid) {
            Integer status = members.get(uid);
            return status == null ? 0 : status;
        }

        List<Integer> active() {
            List<Integer> ids = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : members.entrySet()) {
                if (e.getValue() == 1) {
                    ids.add(e.getKey());
                }
            }
            return ids;
        }
    }

    static class Message {
        int id;
        int sender;
        int type;
        String data;
        String sent;
        /** 0 sent, 1 delivered, 2 seen. */
        int status;
    }

    static class Call {
        String source;
        String destination;
        /** UTC, "yyyy-MM-ddTHH:mm:ss"; sent as epoch seconds. */
        String datetime;
        String duration;
    }

    /** One version of a user's roster: users and groups by id, as sent. */
    static class Roster {
        final Map<Integer, JsonObject> users = new LinkedHashMap<>();
        final Map<Integer, JsonObject> groups = new LinkedHashMap<>();

        @Override
        public boolean equals(Object o) {
            return o instanceof Roster && users.equals(((Roster) o).users) && groups.equals(((Roster) o).groups);
        }

        @Override
        public int hashCode() {
            return users.hashCode() * 31 + groups.hashCode();
        }
    }

    List<User> users = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Room> rooms = new ArrayList<>();
    List<Call> cdr = new ArrayList<>();

    /** "127.0.0.1:<httpPort>", sent as every user's "hostname". */
    transient String hostname;
    /** Rooms, messages, private groups and files all take their ids from this one counter. */
    transient int lastId;

    static State load(File file, String hostname) throws IOException {
        State state;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            state = new Gson().fromJson(reader, State.class);
        }
        state.hostname = hostname;
        state.lastId = ONLINE_GROUP;
        for (User u : state.users) {
            for (Group g : u.private_groups) {
                state.lastId = Math.max(state.lastId, g.id);
            }
        }
        for (Group g : state.groups) {
            state.lastId = Math.max(state.lastId, g.id);
        }
        for (Room r : state.rooms) {
            state.lastId = Math.max(state.lastId, r.id);
            for (Message m : r.messages) {
                state.lastId = Math.max(state.lastId, m.id);
            }
        }
        return state;
    }

    int nextId() {
        return ++lastId;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    User user(int uid) {
        for (User u : users) {
            if (u.uid == uid) {
                return u;
            }
        }
        return null;
    }

    Room room(int id) {
        for (Room r : rooms) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** The one-to-one room of two users, or null. */
    Room privateRoom(int uid, int other) {
        for (Room r : rooms) {
            if (r.type == 1 && r.members.containsKey(uid) && r.members.containsKey(other)) {
                return r;
            }
        }
        return null;
    }

    /** Ids of existing users other than self, without repeats, in the given order. */
    List<Integer> others(List<Integer> ids, User self) {
        List<Integer> result = new ArrayList<>();
        for (int id : ids) {
            if (id != self.uid && user(id) != null && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    JsonObject userJson(User u) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", u.uid);
        json.addProperty("first_name", u.first_name);
        json.addProperty("email", u.email);
        json.addProperty("sip_phone", u.sip_phone);
        json.addProperty("image", u.image);
        json.addProperty("hostname", hostname);
        return json;
    }

    static JsonObject presenceJson(User u) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", u.uid);
        json.addProperty("presence", u.presence);
        json.addProperty("presenceMessage", u.presenceMessage);
        return json;
    }

    /** The groups a user sees, in the user's order: favourites, Online, shared groups, private groups. */
    List<Group> groupsOf(final User u) {
        List<Integer> online = new ArrayList<>();
        for (User o : users) {
            if (o.presence == 1) {
                online.add(o.uid);
            }
        }
        List<Group> list = new ArrayList<>();
        list.add(new Group(FAVOURITES, "tagged", "1", u.tagged));
        list.add(new Group(ONLINE_GROUP, "Online", "3", online));
        list.addAll(groups);
        list.addAll(u.private_groups);
        list.sort(Comparator.comparingInt(g -> u.group_order.contains(g.id) ? u.group_order.indexOf(g.id) : Integer.MAX_VALUE));
        return list;
    }

    /**
     * A user's roster: every other user, and the groups with their members. The own uid is left
     * out of both, because the client would overwrite its own stored user with it.
     */
    Roster roster(User u) {
        Roster roster = new Roster();
        for (User o : users) {
            if (o != u) {
                roster.users.put(o.uid, userJson(o));
            }
        }
        for (Group g : groupsOf(u)) {
            JsonObject json = new JsonObject();
            json.addProperty("group_ID", g.id);
            json.addProperty("group_type", g.type);
            json.addProperty("group_label", g.label);
            JsonArray members = new JsonArray();
            for (int id : others(g.members, u)) {
                members.add(id);
            }
            json.add("group_members", members);
            roster.groups.put(g.id, json);
        }
        return roster;
    }

    /**
     * The getRoster2 answer. A changed roster gets the next version. A null version gives the full
     * roster; a known version the changes since it; an unknown one the changes since nothing.
     */
    JsonObject getRoster2(User u, Integer known) {
        Roster current = roster(u);
        if (u.rosters.isEmpty()) {
            u.rosters.put(1, current);
        } else if (!u.rosters.lastEntry().getValue().equals(current)) {
            u.rosters.put(u.rosters.lastKey() + 1, current);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("version", u.rosters.lastKey());
        if (known == null) {
            reply.add("roster", values(current.groups));
            reply.add("user_data", values(current.users));
        } else {
            Roster base = u.rosters.containsKey(known) ? u.rosters.get(known) : new Roster();
            diff(reply, "users_added", "users_deleted", "users_updated", base.users, current.users);
            diff(reply, "added_groups", "deleted_groups", "updated_groups", base.groups, current.groups);
        }
        return reply;
    }

    private static JsonArray values(Map<Integer, JsonObject> map) {
        JsonArray array = new JsonArray();
        for (JsonObject json : map.values()) {
            array.add(json);
        }
        return array;
    }

    /** Adds the non-empty change lists between two versions. */
    private static void diff(JsonObject reply, String added, String deleted, String updated,
                             Map<Integer, JsonObject> before, Map<Integer, JsonObject> after) {
        JsonArray addedItems = new JsonArray();
        JsonArray deletedIds = new JsonArray();
        JsonArray updatedItems = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : after.entrySet()) {
            JsonObject old = before.get(e.getKey());
            if (old == null) {
                addedItems.add(e.getValue());
            } else if (!old.equals(e.getValue())) {
                updatedItems.add(e.getValue());
            }
        }
        for (int id : before.keySet()) {
            if (!after.containsKey(id)) {
                deletedIds.add(id);
            }
        }
        if (addedItems.size() > 0) {
            reply.add(added, addedItems);
        }
        if (deletedIds.size() > 0) {
            reply.add(deleted, deletedIds);
        }
        if (updatedItems.size() > 0) {
            reply.add(updated, updatedItems);
        }
    }

    static JsonObject messageJson(Message m) {
        JsonObject json = new JsonObject();
        json.addProperty("msg_id", m.id);
        json.addProperty("sender", m.sender);
        json.addProperty("msg_type", m.type);
        json.addProperty("msg_data", m.data);
        json.addProperty("status", m.status);
        json.addProperty("sent_time", m.sent);
        return json;
    }

    /**
     * A room as conf2GetAllRooms lists it for a user. A one-to-one room lists both users (the
     * client takes the one not logged in as the participant); a group room its active members.
     */
    static JsonObject roomJson(Room r, User u) {
        JsonArray participants = new JsonArray();
        for (int id : r.type == 1 ? new ArrayList<>(r.members.keySet()) : r.active()) {
            participants.add(id);
        }
        Message last = r.messages.isEmpty() ? null : r.messages.get(r.messages.size() - 1);
        JsonObject json = new JsonObject();
        json.add("participants", participants);
        json.addProperty("room_id", r.id);
        json.addProperty("room_type", r.type);
        json.addProperty("room_name", r.name);
        json.addProperty("status", r.status(u.uid));
        json.addProperty("msg_type", last == null ? null : (Integer) last.type);
        json.addProperty("msg_data", last == null ? null : last.data);
        json.addProperty("sender", last == null ? null : (Integer) last.sender);
        json.addProperty("sent_time", last == null ? null : last.sent);
        json.addProperty("created", r.created);
        return json;
    }

    /** The call records of a user's phone, "datetime" as epoch seconds. */
    JsonArray cdr(User u) {
        JsonArray array = new JsonArray();
        for (Call c : cdr) {
            if (u.sip_phone.equals(c.source) || u.sip_phone.equals(c.destination)) {
                JsonObject json = new JsonObject();
                json.addProperty("source", c.source);
                json.addProperty("destination", c.destination);
                json.addProperty("datetime", String.valueOf(LocalDateTime.parse(c.datetime).toEpochSecond(ZoneOffset.UTC)));
                json.addProperty("duration", c.duration);
                array.add(json);
            }
        }
        return array;
    }
}
