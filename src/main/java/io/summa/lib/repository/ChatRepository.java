/*
 * Stores chat messages in the default Realm and answers queries about them. Every method opens its
 * own Realm instance and closes it in a finally block. Query results are copied out with
 * copyFromRealm, so callers get detached objects that stay usable after the close. Writes run
 * inside Realm transactions. The write methods that take a callback report DATABASE_ERROR for a
 * caught IllegalArgumentException, and success otherwise. Lookups by message id use the msg_id
 * field, while generatePrimaryKey produces values for the separate id field.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.summa.lib.GroupChatManager;
import io.summa.lib.chat.SetChatNotificationCallback;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatRepository implements RepositoryInterface<ChatMessage>{

    /**
     * Merges each incoming message into storage inside one synchronous transaction, skipping
     * unsupported types. A message whose messageId is already stored is updated in place, except
     * for the user create, left and join types, which always become new rows. New rows copy the
     * incoming fields and take the incoming id, or the next free id when that id is 0.
     */
    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback callback, final ChatMessage... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ChatMessage item : items) {
                        if (!GroupChatManager.isSupportedMessageType(item.getType())) {
                            continue;
                        }

                        ChatMessage msg;
                        // messages of types 101, 102 and 103 are always stored as new entries
                        if ((item.getType() != ChatMessage.USER_CREATE_MESSAGE &&
                                item.getType() != ChatMessage.USER_LEFT_MESSAGE &&
                                item.getType() != ChatMessage.USER_JOIN_MESSAGE) &&
                                getItemById(item.getMessageId()) != null) {
                            // getItemById returns a detached copy, so the status change below is
                            // saved only by the copyToRealmOrUpdate call at the end of the loop.
                            msg = getItemById(item.getMessageId());
                        } else {
                            msg = new ChatMessage();
                            // An incoming id of 0 gets the next id from generatePrimaryKey; for
                            // example, 43 when the highest stored id is 42.
                            if (item.getId() == 0) {
                                msg.setId(generatePrimaryKey());
                            } else {
                                msg.setId(item.getId());
                            }
                            msg.setMessageId(item.getMessageId());
                            msg.setRoomId(item.getRoomId());
                            msg.setSenderId(item.getSenderId());
                            msg.setType(item.getType());
                            msg.setTextData(item.getTextData());
                            msg.setTimestamp(item.getTimestamp());
                        }

                        // Keeps the higher of the stored and incoming status: stored 2 with
                        // incoming 1 stays 2, so an older update cannot lower it.
                        if (msg.getStatus() < item.getStatus()) {
                            msg.setStatus(item.getStatus());
                        }

                        realm.copyToRealmOrUpdate(msg);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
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
     * Deletes the rows whose id matches each item's id and skips ids with no row. The transaction
     * runs asynchronously, so onSuccess is called once it has been queued rather than after it
     * commits.
     */
    @Override
    public void remove(RepositoryCallback.OnRepositoryCallback callback, final ChatMessage... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ChatMessage item: items) {
                        ChatMessage msg = realm.where(ChatMessage.class).equalTo("id", item.getId()).findFirst();
                        if (msg != null) {
                            msg.deleteFromRealm();
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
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
     * Deletes every stored chat message in one synchronous transaction; with no catch, any failure
     * propagates to the caller.
     */
    @Override
    public void removeAll() {
        Realm realm= null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(ChatMessage.class).findAll().deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Returns detached copies of all messages, or an empty list when none are stored.
     */
    @Override
    public List<ChatMessage> getAll() {
        Realm realm = null;
        List<ChatMessage> list = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            list = realm.copyFromRealm(realm.where(ChatMessage.class).findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return list;
    }

    /**
     * Matches on msg_id, not on the local id field, and returns null when no row matches. A found
     * row is copied so it stays readable after the Realm closes.
     */
    @Override
    public ChatMessage getItemById(int id) {
        Realm realm= null;
        ChatMessage message;
        try {
            realm = Realm.getDefaultInstance();
            message = realm.where(ChatMessage.class).equalTo("msg_id",id).findFirst();
            if (message != null) {
                message = realm.copyFromRealm(message);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return message;
    }

    /**
     * Returns one more than the highest stored id, or 1 when there are no rows and max returns
     * null; for example, ids 3, 7 and 42 give 43.
     */
    public int generatePrimaryKey () {
        Realm realm = null;
        int result = 1;
        try {
            realm = Realm.getDefaultInstance();
            Number currentIdNum = realm.where(ChatMessage.class).max("id");
            if(currentIdNum != null) {
                result = currentIdNum.intValue() + 1;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Counts messages from every room whose sender differs from userId and whose status differs
     * from SEEN_STATUS.
     */
    public int getAmountOfUnreadMessages(int userId){
        Realm realm = null;
        int result;
        try {
            realm = Realm.getDefaultInstance();
            // status 2 marks a message as read
            result = realm.where(ChatMessage.class).notEqualTo("sender", userId).notEqualTo("status", ChatMessage.SEEN_STATUS).findAll().size();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Returns detached copies of one room's messages, oldest first by timestamp; an unknown room
     * gives an empty list.
     */
    public List<ChatMessage> getChatHistory(int roomId){
        Realm realm = null;
        List<ChatMessage> list = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("room_id", roomId)
                    .findAllSorted("timestamp", Sort.ASCENDING);
            list = realm.copyFromRealm(results);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return list;
    }

    /**
     * Gives the same count as getAmountOfUnreadMessages, limited to one room; the descending
     * msg_id sort does not change the size.
     */
    public int getAmountOfUnreadMessagesPerChat(int roomId, int userId) {
        Realm realm = null;
        int result;
        try {
            realm = Realm.getDefaultInstance();
            result = realm.where(ChatMessage.class).equalTo("room_id", roomId)
                    .notEqualTo("sender", userId)
                    .notEqualTo("status", ChatMessage.SEEN_STATUS)
                    .findAllSorted("msg_id", Sort.DESCENDING)
                    .size();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Sets the next free id on the caller's own object and then stores it in a synchronous
     * transaction, so onSuccess receives that same object with its new id. A caught
     * IllegalArgumentException reports DATABASE_ERROR instead.
     */
    public void saveNotificationMessage(final ChatMessage msg, SetChatNotificationCallback callback) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    msg.setId(generatePrimaryKey());
                    realm.copyToRealmOrUpdate(msg);
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (callback != null) {
                callback.onSuccess(msg);
            }
        }
    }
}
