/*
 * Stores chat rooms in the default Realm and hands them out as detached copies. Each method opens
 * its own Realm instance and closes it in a finally block, and reads copy results out with
 * copyFromRealm so they stay usable after the close. The update helpers share one pattern: they
 * load a detached copy through getItemById, change it inside a transaction, then write the whole
 * object back with copyToRealmOrUpdate. Writes that take a callback call at most one of its
 * methods: onError with DATABASE_ERROR after a caught exception, or onSuccess.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the possibility to perform addOrUpdate, remove and removeAll operations for {@link ChatRoom}
 */
public class ChatRoomRepository implements RepositoryInterface<ChatRoom> {

    /**
     * Merges each item into its stored room. The stored copy is loaded first, so fields not set
     * below, such as the unsent message kept by saveUnsentMessage, keep their stored value. Every
     * listed field is overwritten, nulls included. All items share one transaction, so an
     * exception on any item cancels the whole batch and is reported once.
     */
    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback callback, final ChatRoom... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ChatRoom chatRoom : items) {
                        // getItemById uses its own Realm instance and returns a detached copy, so
                        // the result is written back below instead of being edited in place.
                        ChatRoom chatRoomDb = getItemById(chatRoom.getId());
                        if (chatRoomDb == null) {
                            chatRoomDb = new ChatRoom();
                        }
                        chatRoomDb.setId(chatRoom.getId());
                        chatRoomDb.setGroupName(chatRoom.getGroupName());
                        chatRoomDb.setLastMessageData(chatRoom.getLastMessageData());
                        chatRoomDb.setLastMessageType(chatRoom.getLastMessageType());
                        chatRoomDb.setSender(chatRoom.getSender());
                        chatRoomDb.setStatus(chatRoom.getStatus());
                        chatRoomDb.setType(chatRoom.getType());
                        chatRoomDb.setSentTime(chatRoom.getSentTime());
                        chatRoomDb.setParticipant(chatRoom.getParticipant());
                        RealmList<User> users = chatRoom.getUsers();
                        // An unmanaged list may hold users that are not stored yet, so each
                        // unmanaged user is copied in (or updated) and the room links to the
                        // managed result. A managed list is used as is. A null list throws here
                        // and ends in onError.
                        if (!users.isManaged()) {
                            RealmList<User> managedUsers = new RealmList<>();
                            for (User user : users) {
                                if (user.isManaged()) {
                                    managedUsers.add(user);
                                } else {
                                    managedUsers.add(realm.copyToRealmOrUpdate(user));
                                }
                            }
                            users = managedUsers;
                        }
                        chatRoomDb.setUsers(users);
                        realm.copyToRealmOrUpdate(chatRoomDb);
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                // Nulling the local parameter keeps the finally block from following onError with
                // onSuccess.
                callback = null;
                return;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Deletes each room found by id and skips ids with no match; here the exception is not printed
     * before onError.
     */
    @Override
    public void remove(RepositoryCallback.OnRepositoryCallback callback, final ChatRoom... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ChatRoom chatRoom : items) {
                        ChatRoom chatRoomDb = realm.where(ChatRoom.class).equalTo("mId", chatRoom.getId()).findFirst();
                        if (chatRoomDb != null) {
                            chatRoomDb.deleteFromRealm();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
                return;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Deletes every room in one transaction. Nothing is caught, so a failure reaches the caller
     * after the Realm is closed.
     */
    @Override
    public void removeAll() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<ChatRoom> chatRooms = realm.where(ChatRoom.class).findAll();
                    chatRooms.deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public List<ChatRoom> getAll() {
        Realm realm = null;
        List<ChatRoom> chatRoomsList = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            RealmQuery<ChatRoom> realmQuery = realm.where(ChatRoom.class);
            // Drops only rooms that are personal and have no last message: NOT (type ==
            // TYPE_PERSONAL AND lastMessageData == null). A group room with no message, or a
            // personal room with one, is kept.
            realmQuery.not().beginGroup().equalTo("mType", ChatRoom.TYPE_PERSONAL).equalTo("mLastMessageData", (String) null).endGroup();
            // Newest first by sent time, detached so the list outlives the close below.
            RealmResults<ChatRoom> chatRooms = realmQuery.findAllSorted("mSentTime", Sort.DESCENDING);
            chatRoomsList = realm.copyFromRealm(chatRooms);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return chatRoomsList;
    }

    /**
     * Returns a detached copy of the room with that id, or null if there is none. The update
     * helpers edit this copy outside any transaction and then write it back.
     */
    @Override
    public ChatRoom getItemById(int id) {
        Realm realm = null;
        ChatRoom chatRoom = null;
        try {
            realm = Realm.getDefaultInstance();
            chatRoom = realm.where(ChatRoom.class).equalTo("mId", id).findFirst();
            if (chatRoom != null) {
                chatRoom = realm.copyFromRealm(chatRoom);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return chatRoom;
    }

    /**
     * Matches on the participant link's id and the room type. For example, participantId 7 with
     * TYPE_PERSONAL finds a room whose participant has id 7 and whose type is TYPE_PERSONAL.
     * Several matches return a copy of the first; no match returns null.
     */
    public ChatRoom getItemByIdAndType(int participantId, int type) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<ChatRoom> realmResults = realm.where(ChatRoom.class)
                    .equalTo("mParticipant.id", participantId)
                    .equalTo("mType", type)
                    .findAll();
            if (realmResults.isEmpty()) {
                return null;
            }
            return realm.copyFromRealm(realmResults.first());
        } finally {
            realm.close();
        }
    }

    /**
     * Changes only the stored status. For an unknown room id nothing is written and neither
     * callback method is called.
     */
    public void updateChatRoomStatus(RepositoryCallback.OnRepositoryCallback callback, int chatRoomId, final int chatRoomStatus) {
        final ChatRoom chatRoom = getItemById(chatRoomId);
        if (chatRoom != null) {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        chatRoom.setStatus(chatRoomStatus);
                        realm.copyToRealmOrUpdate(chatRoom);
                    }
                });
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(ApiError.DATABASE_ERROR);
                    callback = null;
                    return;
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

        }
    }

    /**
     * Replaces the room's users with the given list. Null or empty input returns at once, so this
     * method never empties a room. Unknown room ids are ignored.
     */
    public void updateChatRoomUsers(int chatRoomId, final List<User> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        final ChatRoom chatRoom = getItemById(chatRoomId);
        if (chatRoom != null) {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        chatRoom.getUsers().clear();
                        for (User user : users) {
                            chatRoom.getUsers().add(user);
                        }
                        // An IllegalArgumentException here is caught inside the transaction, so
                        // the transaction still completes and the caller is not told. Other
                        // exceptions cancel it and propagate.
                        try {
                            realm.copyToRealmOrUpdate(chatRoom);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Applies an optional rename and membership change: a null name keeps the current one, and
     * null or empty lists are skipped. Additions run before removals, so a user given in both
     * lists ends up absent. Unknown room ids are ignored.
     */
    public void updateChatRoom(int chatRoomId, final String chatName, final List<User> addUsers,
                               final List<User> removeUsers) {

        final ChatRoom chatRoom = getItemById(chatRoomId);
        if (chatRoom != null) {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (chatName != null) {
                            chatRoom.setGroupName(chatName);
                        }
                        if (addUsers != null && !addUsers.isEmpty()) {
                            for (User user : addUsers) {
                                // Skipping users already present keeps repeated additions from
                                // duplicating entries.
                                if (!chatRoom.getUsers().contains(user)) {
                                    chatRoom.getUsers().add(user);
                                }
                            }
                        }
                        if (removeUsers != null && !removeUsers.isEmpty()) {
                            for (User user : removeUsers) {
                                chatRoom.getUsers().remove(user);
                            }
                        }
                        try {
                            realm.copyToRealmOrUpdate(chatRoom);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Saves a room's unsent message text. Null is stored as an empty string, so later reads get ""
     * instead of null. Unknown room ids are ignored.
     */
    public void saveUnsentMessage(int chatRoomId, final String unsentMessage) {
        final ChatRoom chatRoom = getItemById(chatRoomId);
        if (chatRoom != null) {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (unsentMessage != null) {
                            chatRoom.setUnsentMessage(unsentMessage);
                        } else {
                            chatRoom.setUnsentMessage("");
                        }
                        try {
                            realm.copyToRealmOrUpdate(chatRoom);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }
}
