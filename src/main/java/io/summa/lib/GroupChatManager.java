/*
 * Keeps a local store of private and group chat rooms, their messages and their participants in
 * step with a chat server. Calls go out through the request manager as named server methods with
 * JSON array arguments, and the answers come back to anonymous RequestListener callbacks. Once the
 * API reports ready, the manager subscribes to six push notification kinds and fetches the room
 * list. Pushes and responses are parsed by the inner params classes and written to the room, user
 * and message repositories. Most operations have three overloads: one that tells subscribers, one
 * that calls a listener, and one that takes both plus a flag. Subscribers are reached through
 * notifyObservers on the main thread, and listener callbacks are mostly posted there too.
 */
package io.summa.lib;

import android.util.Log;

import io.realm.RealmList;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.chat.ChatMessageStatusListener;
import io.summa.lib.chat.ChatRejoinListener;
import io.summa.lib.chat.GetChatMessageHistoryListener;
import io.summa.lib.chat.SendChatMessageListener;
import io.summa.lib.chat.SetChatNotificationCallback;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.groupchat.GetChatRoomsListener;
import io.summa.lib.groupchat.GroupChatListener;
import io.summa.lib.groupchat.GroupChatManagerInterface;
import io.summa.lib.groupchat.GroupCreateListener;
import io.summa.lib.groupchat.GroupUpdateListener;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.User;
import io.summa.lib.repository.ChatRepository;
import io.summa.lib.repository.ChatRoomRepository;
import io.summa.lib.repository.RepositoryCallback;
import io.summa.lib.repository.UserRepository;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.thread.ThreadManagerInterface;
import io.summa.lib.websocket.ServerNotificationListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles at once: a BaseManager that fans GroupChatEvent values out to GroupChatListener
 * subscribers, and a ServerNotificationListener that receives server pushes. The subscriber list
 * and the API controller it reads, mSubscriberList and mApiController, are inherited from
 * BaseManager.
 */
public class GroupChatManager extends BaseManager<GroupChatListener, GroupChatManager.GroupChatEvent> implements ApiReadyListener, GroupChatManagerInterface, ServerNotificationListener {

    /**
     * Tag used by every Log.d call in this class and its inner classes.
     */
    private static final String TAG = GroupChatManager.class.getSimpleName();
    /**
     * The default zone's offset from UTC now, with the daylight saving only while it is in effect.
     * Example: a zone at UTC+1 with a one-hour saving gives 3,600,000 ms in winter and 7,200,000
     * ms in summer.
     */
    private static int timeOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Passed in by the constructor. It carries every outgoing server call and the subscriptions to
     * pushes made in onApiReady.
     */
    private RequestManager requestManager;
    /**
     * Stored rooms. The manager reads and writes rooms only through this repository and its own
     * getChatRoom methods.
     */
    private ChatRoomRepository chatRoomRepository;
    /**
     * Used only for lookups that turn server user ids into stored User objects. Ids without a
     * stored user are skipped wherever this happens.
     */
    private UserRepository userRepository;
    /**
     * Stored messages, including the local system entries built by the add...Notification helpers.
     */
    private ChatRepository chatRepository;
    /**
     * Taken from ThreadManager.getThreadManager(). Listener callbacks and every notifyObservers
     * dispatch are posted to the main thread through it.
     */
    private ThreadManagerInterface threadManager;

    /**
     * Only sets up collaborators. Nothing is subscribed or fetched here; that waits for
     * registerApiController and then onApiReady.
     */
    protected GroupChatManager(RequestManager requestManager) {
        this.requestManager = requestManager;
        chatRoomRepository = new ChatRoomRepository();
        userRepository = new UserRepository();
        chatRepository = new ChatRepository();
        threadManager = ThreadManager.getThreadManager();
    }

    @Override
    public void registerApiController(Api apiController) {
        // The superclass call comes first, and the next line then subscribes on the inherited
        // mApiController. The manager is in turn told through onApiReady when the API is usable.
        super.registerApiController(apiController);

        mApiController.apiReadySubscribe(this);
    }

    @Override
    public void onApiReady() {
        // Each of the six push kinds is routed back to notificationReceived on this same object. A
        // push whose name is not among these never reaches this manager.
        requestManager.subscribeToNotifications(ServerMethods.GROUP_CHAT_ON_RECEIVE_MESSAGE, this);
        requestManager.subscribeToNotifications(ServerMethods.GROUP_CHAT_ON_START, this);
        requestManager.subscribeToNotifications(ServerMethods.GROUP_CHAT_ON_ROOM_NAME_CHANGE, this);
        requestManager.subscribeToNotifications(ServerMethods.GROUP_CHAT_ON_JOIN, this);
        requestManager.subscribeToNotifications(ServerMethods.GROUP_CHAT_ON_LEAVE, this);
        requestManager.subscribeToNotifications(ServerMethods.GROUP_ON_CHAT_MESSAGE_STATE, this);

        // The room list is fetched with subscribers notified and no listener, so observers receive
        // GROUP_CHAT_GET or ON_ERROR from it.
        getChatRooms();
    }

    /**
     * No action is taken while connecting or after a disconnect; the subscriptions and stored data
     * are left as they are.
     */
    @Override
    public void onApiConnecting() {
    }

    @Override
    public void onApiDisconnected() {

    }

    /**
     * data[0] is the push name and data[1] the payload. Each params class receives data[1] as its
     * single vararg, casts that to Object[] and reads its first element as a JSONArray. A name
     * that matches no branch is ignored.
     */
    @Override
    public void notificationReceived(Object... data) {
        if (ServerMethods.GROUP_CHAT_ON_RECEIVE_MESSAGE.equals(data[0])) {
            final ReceivedMessageParams params = new ReceivedMessageParams(data[1]);

            // A message for a room that is not stored triggers a fresh room fetch with a listener
            // and no subscriber notice, and the message is handled only when that fetch succeeds.
            // If the fetch fails, the message is dropped without any callback.
            // handleReceivedMessage checks for the room again, so a room still missing after the
            // fetch also drops the message.
            if (getChatRoom(params.getRoomId()) == null) {
                getChatRooms(new GetChatRoomsListener() {
                    @Override
                    public void onSuccess(List<ChatRoom> rooms) {
                        handleReceivedMessage(params);
                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                });
            } else {
                handleReceivedMessage(params);
            }

        } else if (ServerMethods.GROUP_CHAT_ON_START.equals(data[0])) {
            // The room is built from the push alone. userIds is null when parsing stopped before
            // the id array, and then nothing is stored or announced.
            final GroupStartParams params = new GroupStartParams(data[1]);
            if (params.getUserIds() != null) {
                RealmList<User> roomParticipants = new RealmList<>();

                // Only ids with a stored user go into the participant list. The raw id array still
                // goes into the room unchanged, so the two can differ in length.
                for (int userId : params.getUserIds()) {
                    User user = userRepository.getItemById(userId);
                    if (user != null) {
                        roomParticipants.add(user);
                    }
                }

                // room type: 1 - private, 2 - group; status 1 - active
                final ChatRoom room = new ChatRoom(params.getRoomId(),
                        params.getName(),
                        params.getUserIds(),
                        (params.getUserIds().length == 1) ? ChatRoom.TYPE_PERSONAL : ChatRoom.TYPE_GROUP,
                        ChatRoom.STATUS_ONLINE,
                        0,
                        null,
                        null,
                        params.getTimestamp(),
                        (params.getUserIds().length == 1) ? (roomParticipants.isEmpty() ? null : roomParticipants.first()) : null,
                        roomParticipants);

                // Subscribers get the room object built here, not a copy read back from the store.
                // A failed save is reported as ON_ERROR with the repository's error.
                chatRoomRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        notifyObservers(GroupChatEvent.GROUP_CHAT_CREATED, room);
                    }

                    @Override
                    public void onError(ApiError error) {
                        notifyObservers(GroupChatEvent.ON_ERROR, error);
                    }
                }, room);
            }

        } else if (ServerMethods.GROUP_CHAT_ON_ROOM_NAME_CHANGE.equals(data[0])) {
            // The new name is written first, and the third and fourth arguments are left null. The
            // join branch passes its user in the third slot and the leave branch in the fourth.
            // The update call takes no callback.
            final GroupNameUpdateParams params = new GroupNameUpdateParams(data[1]);
            chatRoomRepository.updateChatRoom(params.getRoomId(), params.getName(), null, null);

            // The renamer's id is resolved to a first name inside the helper, and the local system
            // entry is saved before subscribers hear of the rename.
            addNameUpdateNotification(params.getRoomId(), params.getName(), params.getUserId());
            // The room is read back from the store after the update call, so subscribers get the
            // stored object rather than the parsed name.
            notifyObservers(GroupChatEvent.GROUP_CHAT_NAME_UPDATED, getChatRoom(params.getRoomId()));

        } else if (ServerMethods.GROUP_CHAT_ON_JOIN.equals(data[0])) {
            final ParticipantParams params = new ParticipantParams(data[1]);
            List<User> participants = new ArrayList<>();
            // If the joining user is not stored, the system entry carries an empty name and the
            // participant list passed on is empty.
            User user = userRepository.getItemById(params.getUserId());
            if (user != null) {
                participants.add(user);
            }
            // The local "joined" entry is queued before the room's participants are updated. Its
            // subscriber event, CHAT_NOTIFICATION_MESSAGE, is separate from the participant event
            // below.
            addJoinNotification(params.getRoomId(), user != null ? user.getFirstName() : "");
            chatRoomRepository.updateChatRoom(params.getRoomId(), null, participants, null);

            // This event carries no data, so subscribers have to re-read the room to see who
            // joined.
            notifyObservers(GroupChatEvent.GROUP_CHAT_PARTICIPANTS_UPDATED);
        } else if (ServerMethods.GROUP_CHAT_ON_LEAVE.equals(data[0])) {
            final ParticipantParams params = new ParticipantParams(data[1]);
            List<User> participants = new ArrayList<>();
            User user = userRepository.getItemById(params.getUserId());
            if (user != null) {
                participants.add(user);
            }
            // This mirrors the join branch: an unknown user gives an empty name, and the user list
            // goes in the fourth argument of updateChatRoom.
            addLeaveNotification(params.getRoomId(), user != null ? user.getFirstName() : "");
            chatRoomRepository.updateChatRoom(params.getRoomId(), null, null, participants);

            notifyObservers(GroupChatEvent.GROUP_CHAT_PARTICIPANTS_UPDATED);
        } else if (ServerMethods.GROUP_ON_CHAT_MESSAGE_STATE.equals(data[0])) {
            final MessageStatusParams params = new MessageStatusParams(data[1]);

            // Only a message found locally by this id is updated. A push for an unknown id changes
            // nothing and notifies no one.
            final ChatMessage message = getChatMessage(params.getMessageId());
            if (message != null) {
                message.setStatus(params.getStatus());

                // The status is set on the found object before it is saved. Subscribers get the
                // message's own getMessageId value. A failed save is silent.
                chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        notifyObservers(GroupChatEvent.CHAT_MESSAGE_STATUS_SET, message.getMessageId());
                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                }, message);
            }
        }
    }

    @Override
    public void createGroupChat(String name, Integer... userIds) {
        // This form reports only to subscribers, with no listener.
        createGroupChat(null, true, name, userIds);
    }

    @Override
    public void createGroupChat(GroupCreateListener listener, String name, Integer... userIds) {
        // This form reports only to the listener; subscribers are not told.
        createGroupChat(listener, false, name, userIds);
    }

    @Override
    public void createGroupChat(final GroupCreateListener listener, final boolean shouldNotifySubscribers, final String chatName, final Integer... userIds) {
        // A null or empty id list fails at once with GROUP_CHAT_ROOM_CREATE_NO_PARTICIPANTS and no
        // server call. Here the listener is called directly on the caller's thread, while
        // subscribers are reached on the main thread.
        if (userIds == null || userIds.length == 0) {
            if (listener != null) {
                listener.onError(ApiError.GROUP_CHAT_ROOM_CREATE_NO_PARTICIPANTS);
            }
            if (shouldNotifySubscribers) {
                notifyObservers(GroupChatEvent.ON_ERROR, ApiError.GROUP_CHAT_ROOM_CREATE_NO_PARTICIPANTS);
            }
            return;
        }

        // room type: 1 - private, 2 - group
        final int roomType = (userIds.length == 1) ? ChatRoom.TYPE_PERSONAL : ChatRoom.TYPE_GROUP;
        // Example: userIds {42} makes a personal room, and an existing private room with user 42
        // is returned without a server call. userIds {42, 7} always goes to the server. As in the
        // empty case, the listener on this path runs on the caller's thread.
        if (roomType == ChatRoom.TYPE_PERSONAL) {
            final ChatRoom chatRoom = getChatRoom(userIds[0], ChatRoom.TYPE_PERSONAL);
            if (chatRoom != null) {
                if (listener != null) {
                    listener.onGroupChatCreated(chatRoom);
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.GROUP_CHAT_CREATED, chatRoom);
                }
                return;
            }
        }

        // The request carries the chat name and the id array, built by CreateGroupParams. The room
        // id comes only from the response.
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_CREATE_ROOM, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                // If the response cannot be parsed, the room id stays 0 and the room is still
                // built and saved under id 0.
                CreateGroupResponseParams params = new CreateGroupResponseParams(data);

                RealmList<User> roomParticipants = new RealmList<>();
                // Participants are resolved from the store; ids with no stored user are left out
                // of the RealmList but kept in the userIds passed to the room.
                for (int userId : userIds) {
                    User user = userRepository.getItemById(userId);
                    if (user != null) {
                        roomParticipants.add(user);
                    }
                }
                // The own user too, once, as the server's room list has it; added last, so that a
                // private room's participant stays the picked user.
                User personal = mApiController.getPersonalManagerInternal().getPersonalDataInternal();
                // If the single picked user is not stored, the list holds only the own user, and
                // that user becomes the private room's participant below.
                if (personal != null && !roomParticipants.contains(personal)) {
                    roomParticipants.add(personal);
                }

                // The creation time comes from the device clock in milliseconds, not from the
                // server. It is not shifted by timeOffset().
                Long roomCreateTime = new Date().getTime();

                // The room gets the caller's chatName, not a name from the server, and userIds
                // without the own user. The three arguments after the status are 0, null and null,
                // as in the push-created room.
                final ChatRoom room = new ChatRoom(params.getRoomId(),
                        chatName,
                        userIds,
                        roomType,
                        ChatRoom.STATUS_ONLINE,
                        0,
                        null,
                        null,
                        roomCreateTime,
                        (userIds.length == 1) ? (roomParticipants.isEmpty() ? null : roomParticipants.first()) : null,
                        roomParticipants);

                chatRoomRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        // The stored copy is read back by id, so callers receive the repository's
                        // object rather than the local one that was built.
                        final ChatRoom savedRoom = getChatRoom(room.getId());
                        // Only group rooms get a "room created" system entry. Creation is reported
                        // once the entry's save finishes, whether that save succeeds or fails, so
                        // a failed entry never turns into a failed creation.
                        if (room.getType() == ChatRoom.TYPE_GROUP) {
                            addRoomCreatedNotification(room.getId(), room.getGroupName(), new SetChatNotificationCallback() {
                                @Override
                                public void onSuccess(ChatMessage message) {
                                    notifyRoomCreated(savedRoom);
                                }

                                @Override
                                public void onError(ApiError error) {
                                    notifyRoomCreated(savedRoom);
                                }
                            });
                        } else {
                            notifyRoomCreated(savedRoom);
                        }
                    }

                    @Override
                    public void onError(final ApiError error) {
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(error);
                                }
                            });
                        }
                        if (shouldNotifySubscribers) {
                            notifyObservers(GroupChatEvent.ON_ERROR, error);
                        }
                    }

                    // Shared by both success paths and by the personal-room path, so the listener
                    // and the subscribers get the same stored room exactly once per creation.
                    private void notifyRoomCreated(final ChatRoom chatRoom) {
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onGroupChatCreated(chatRoom);
                                }
                            });
                        }
                        if (shouldNotifySubscribers) {
                            notifyObservers(GroupChatEvent.GROUP_CHAT_CREATED, chatRoom);
                        }
                    }
                }, room);
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, new CreateGroupParams(chatName, userIds));
    }

    @Override
    public ChatRoom getChatRoom(int roomId) {
        // Returns whatever the repository holds for the id. Callers in this class treat a null
        // result as "not stored".
        return chatRoomRepository.getItemById(roomId);
    }

    @Override
    public ChatRoom getChatRoom(int userId, int roomType) {
        // The int means different things by type. With TYPE_PERSONAL it is the other user's id and
        // the search matches id and type together; with any other type it is a room id. Example:
        // getChatRoom(42, TYPE_PERSONAL) finds the private chat with user 42, while
        // getChatRoom(42, TYPE_GROUP) returns room 42.
        return (roomType == ChatRoom.TYPE_PERSONAL) ? chatRoomRepository.getItemByIdAndType(userId, roomType) : getChatRoom(userId);
    }

    @Override
    public void getChatRooms() {
        // This is the form onApiReady uses: it reports only to subscribers.
        getChatRooms(null, true);
    }

    @Override
    public void getChatRooms(GetChatRoomsListener listener) {
        // This form reports only to the listener. notificationReceived uses it to load a room
        // missing for an incoming message.
        getChatRooms(listener, false);
    }

    @Override
    public void getChatRooms(final GetChatRoomsListener listener, final boolean shouldNotifySubscribers) {
        // The server returns the full room list. Every returned room is saved, and stored rooms
        // absent from it are deleted, so the server list becomes the whole local list.
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_GET_ALL_ROOMS, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                // If parsing stops partway, the rooms read up to that point form the list, and the
                // rest of this method treats that list as the complete one.
                final GetChatRoomsResponseParams response = new GetChatRoomsResponseParams(data);

                // The list is copied to an array because the repository's addOrUpdate and the
                // removeAll below take ChatRoom varargs or collections.
                final ChatRoom[] rooms = new ChatRoom[response.getRooms().size()];
                for (int i = 0; i < response.getRooms().size(); i++) {
                    rooms[i] = response.getRooms().get(i);
                }

                //save or delete rooms
                chatRoomRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        // Success goes to the listener on the main thread, with the parsed list
                        // rather than rooms re-read from the store.
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(response.getRooms());
                                }
                            });
                        }
                        if (shouldNotifySubscribers) {
                            notifyObservers(GroupChatEvent.GROUP_CHAT_GET, response.getRooms());
                        }
                    }

                    @Override
                    public void onError(final ApiError error) {
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(error);
                                }
                            });
                        }
                        if (shouldNotifySubscribers) {
                            notifyObservers(GroupChatEvent.ON_ERROR, error);
                        }
                    }
                }, rooms);

                // getChats is read right after the save is started, not inside its callback. Its
                // result minus the response rooms is the set to delete; List.removeAll matches
                // them with ChatRoom.equals.
                List<ChatRoom> existedRooms = getChats();
                existedRooms.removeAll(new ArrayList<>(Arrays.asList(rooms)));

                if (existedRooms.size() > 0) {
                    // When stale rooms exist, success is reported again after their removal, so a
                    // listener or subscriber can see the same list twice. These two callbacks call
                    // the listener directly rather than through the thread manager.
                    chatRoomRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onSuccess(response.getRooms());
                            }
                            if (shouldNotifySubscribers) {
                                notifyObservers(GroupChatEvent.GROUP_CHAT_GET, response.getRooms());
                            }
                        }

                        @Override
                        public void onError(ApiError error) {
                            if (listener != null) {
                                listener.onError(error);
                            }
                            if (shouldNotifySubscribers) {
                                notifyObservers(GroupChatEvent.ON_ERROR, error);
                            }
                        }
                    }, existedRooms.toArray(new ChatRoom[existedRooms.size()]));
                }
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, new EmptyParams());
    }

    @Override
    public List<ChatRoom> getChats() {
        // Every stored room is returned, with its unseen count computed now for the own user's id.
        // The counts are set on the returned objects each time this is called.
        List<ChatRoom> rooms = chatRoomRepository.getAll();

        int userId = mApiController.getPersonalManagerInternal().getPersonalDataInternal().getId();
        for (ChatRoom room : rooms) {
            room.setUnseen(chatRepository.getAmountOfUnreadMessagesPerChat(room.getId(), userId));
        }

        return rooms;
    }

    @Override
    public void sendChatMessage(ChatMessage message) {
        // This form reports only to subscribers.
        sendChatMessage(message, null, true);
    }

    @Override
    public void sendChatMessage(ChatMessage message, SendChatMessageListener listener) {
        // This form reports only to the listener.
        sendChatMessage(message, listener, false);
    }

    @Override
    public void sendChatMessage(final ChatMessage message, final SendChatMessageListener listener, final boolean shouldNotifySubscribers) {
        //save message locally before sending the request
        message.setId(chatRepository.generatePrimaryKey());

        // The message is stored under a freshly generated local key before anything is sent, so it
        // shows up locally even when sending fails. If this first save fails, no request is made
        // and the repository's error is reported.
        chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
            @Override
            public void onSuccess() {
                requestManager.sendMessage(ServerMethods.GROUP_CHAT_SEND_MESSAGE, new RequestListener() {
                    @Override
                    public void onResponse(Object... data) {
                        // The server's msg_id and sent_time are written onto the same object, and
                        // the object is saved again. An unparsable response gives 0 for both.
                        final SendMessageResponseParams response = new SendMessageResponseParams(data);

                        message.setMessageId(response.getMessageId());
                        message.setTimestamp(response.getTimestamp());

                        chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "onSuccess() called");
                                if (listener != null) {
                                    // The listener receives the message re-read by its new server
                                    // id. Subscribers only get SEND_CHAT_MESSAGE_RESPONSE, which
                                    // carries no message.
                                    final ChatMessage chatMessage = getChatMessage(response.getMessageId());

                                    threadManager.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSendChatMessageResponse(chatMessage);
                                        }
                                    });
                                }
                                if (shouldNotifySubscribers) {
                                    notifyObservers(GroupChatEvent.SEND_CHAT_MESSAGE_RESPONSE);
                                }
                            }

                            @Override
                            public void onError(final ApiError error) {
                                Log.d(TAG, "onError() called with: error = [" + error + "]");
                                if (listener != null) {
                                    threadManager.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(error);
                                        }
                                    });
                                }
                                if (shouldNotifySubscribers) {
                                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                                }
                            }
                        }, message);
                    }

                    @Override
                    public void onError(final ApiError error, Object... data) {
                        // On a failed send, the message stays stored, stamped with the device
                        // time. That time is not shifted by timeOffset(), and the result of the
                        // save is ignored.
                        message.setTimestamp(Calendar.getInstance().getTimeInMillis());
                        chatRepository.addOrUpdate(null, message);

                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(error);
                                }
                            });
                        }
                        if (shouldNotifySubscribers) {
                            notifyObservers(GroupChatEvent.ON_ERROR, error);
                        }
                    }
                }, new SendMessageParams(message.getRoomId(), message.getType(), message.getTextData()));
            }

            @Override
            public void onError(final ApiError error) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, message);
    }

    @Override
    public void rejoinGroup(final int roomId, final ChatRejoinListener listener) {
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_REJOIN, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                RejoinResponseParams params = new RejoinResponseParams(data);

                // status 1 - active room
                chatRoomRepository.updateChatRoomStatus(null, roomId, ChatRoom.STATUS_ONLINE);

                List<User> users = new ArrayList<>();
                // Only returned ids with a stored user are kept. If the response could not be
                // parsed, getUserIds returns null.
                for (int userId : params.getUserIds()) {
                    User user = userRepository.getItemById(userId);
                    if (user != null) {
                        users.add(user);
                    }
                }
                chatRoomRepository.updateChatRoomUsers(roomId, users);

                final ChatRoom room = chatRoomRepository.getItemById(roomId);
                // Rejoin reports only to the listener, never to subscribers.
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(room);
                        }
                    });
                }
            }

            @Override
            public void onError(ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Whatever the server error was, the listener always gets
                            // ApiError.CHAT_REJOIN.
                            listener.onError(ApiError.CHAT_REJOIN);
                        }
                    });
                }
            }
        }, new RoomIdParams(roomId));
    }

    @Override
    public ChatMessage getChatMessage(int msgId) {
        // The repository is queried by this id. The send path reads messages by their server id
        // through this same method.
        return chatRepository.getItemById(msgId);
    }

    @Override
    public void setChatMessageStatus(int messageId, int status) {
        // This form reports only to subscribers.
        setChatMessageStatus(messageId, status, null, true);
    }

    @Override
    public void setChatMessageStatus(int messageId, int status, ChatMessageStatusListener listener) {
        // This form reports only to the listener; handleReceivedMessage uses it to confirm
        // delivery.
        setChatMessageStatus(messageId, status, listener, false);
    }

    @Override
    public void setChatMessageStatus(final int messageId, final int status, final ChatMessageStatusListener listener, final boolean shouldNotifySubscribers) {
        // The server is asked first, and the local status changes only after a response. The
        // response content is not checked. If the message is not stored locally, nothing is saved
        // and neither the listener nor the subscribers hear anything.
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_SET_MESSAGE_STATE, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                final ChatMessage message = getChatMessage(messageId);
                if (message != null) {
                    message.setStatus(status);
                    chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                threadManager.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStatusSet(messageId);
                                    }
                                });
                            }
                            if (shouldNotifySubscribers) {
                                notifyObservers(GroupChatEvent.CHAT_MESSAGE_STATUS_SET, messageId);
                            }
                        }

                        @Override
                        public void onError(final ApiError error) {
                            if (listener != null) {
                                threadManager.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(error);
                                    }
                                });
                            }
                            if (shouldNotifySubscribers) {
                                notifyObservers(GroupChatEvent.ON_ERROR, error);
                            }
                        }
                    }, message);
                }
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, new SetMessageStateParams(messageId, status));
    }

    @Override
    public void getChatHistory(final GetChatMessageHistoryListener listener, final int roomId, Integer msgId, final Integer msgNum) {
        // msgId and msgNum are passed through unchanged, and either may be null.
        getChatHistoryFromServer(listener, roomId, msgId, msgNum);
    }

    @Override
    public List<ChatMessage> getChatHistoryDB(GetChatMessageHistoryListener listener, int roomId) {
        // The listener is not used; the stored history for the room is returned synchronously.
        return chatRepository.getChatHistory(roomId);
    }

    @Override
    public void getUnreadMessages(GetChatMessageHistoryListener listener, int roomId, int msgId) {
        // The count is null, so only the starting message id limits what the server returns.
        getChatHistoryFromServer(listener, roomId, msgId, null);
    }

    /**
     * The fetched messages are saved under roomId, and the listener then receives the room's whole
     * stored history, not just the fetched page. Subscribers are never told.
     */
    public void getChatHistoryFromServer(final GetChatMessageHistoryListener listener, final int roomId, final Integer msgId, final Integer msgNum) {
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_GET_HISTORY, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                ChatHistoryResponseParams response = new ChatHistoryResponseParams(data, roomId);

                List<ChatMessage> messages = response.getMessages();

                for (ChatMessage msg : messages) {
                    // The room id is set on every fetched message before saving, so the room-based
                    // history query below finds them.
                    msg.setRoomId(roomId);
                }
                chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onGetChatMessageHistory(chatRepository.getChatHistory(roomId));
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(final ApiError error) {
                        if (listener != null) {
                            threadManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(error);
                                }
                            });

                        }
                    }
                }, messages.toArray(new ChatMessage[messages.size()]));
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });

                }
            }
        }, new ChatHistoryParams(roomId, msgId, msgNum));
    }

    @Override
    public void leaveGroup(final int groupId) {
        // The room is kept with STATUS_LEAVE rather than deleted. Results go only to subscribers,
        // and both failure paths report ApiError.CHAT_LEAVE instead of the underlying error.
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_LEAVE, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                // status 2 - inactive room
                chatRoomRepository.updateChatRoomStatus(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        notifyObservers(GroupChatEvent.GROUP_LEFT, groupId);
                    }

                    @Override
                    public void onError(ApiError error) {
                        notifyObservers(GroupChatEvent.ON_ERROR, ApiError.CHAT_LEAVE);
                    }
                }, groupId, ChatRoom.STATUS_LEAVE);
            }

            @Override
            public void onError(ApiError error, Object... data) {
                notifyObservers(GroupChatEvent.ON_ERROR, ApiError.CHAT_LEAVE);
            }
        }, new RoomIdParams(groupId));
    }

    @Override
    public void deleteGroup(final int groupId) {
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_DELETE, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                // The room is read before removal so that its object can be handed to remove.
                final ChatRoom chatRoom = chatRoomRepository.getItemById(groupId);
                chatRoomRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        // Messages are removed only after the room is gone. A failure there
                        // reports its own error, while a failed room removal or request reports
                        // ApiError.CHAT_DELETE.
                        List<ChatMessage> chatHistory = getChatHistoryDB(null, groupId);
                        if (chatHistory.size() > 0) {
                            chatRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                                @Override
                                public void onSuccess() {
                                    notifyObservers(GroupChatEvent.GROUP_DELETED, groupId);
                                }

                                @Override
                                public void onError(ApiError error) {
                                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                                }
                            }, chatHistory.toArray(new ChatMessage[chatHistory.size()]));
                        } else {
                            notifyObservers(GroupChatEvent.GROUP_DELETED, groupId);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        notifyObservers(GroupChatEvent.ON_ERROR, ApiError.CHAT_DELETE);
                    }
                }, chatRoom);
            }

            @Override
            public void onError(ApiError error, Object... data) {
                notifyObservers(GroupChatEvent.ON_ERROR, ApiError.CHAT_DELETE);
            }
        }, new RoomIdParams(groupId));
    }

    @Override
    public void updateGroupChat(int roomId, String name, Integer... userIds) {
        // This form reports only to subscribers.
        updateGroupChat(null, true, roomId, name, userIds);
    }

    @Override
    public void updateGroupChat(GroupUpdateListener listener, int roomId, String name, Integer... userIds) {
        // This form reports only to the listener.
        updateGroupChat(listener, false, roomId, name, userIds);
    }

    @Override
    public void updateGroupChat(GroupUpdateListener listener, boolean shouldNotifySubscribers, int roomId, String name, Integer... userIds) {
        // The rename and the invite are separate requests that may finish in either order, so one
        // call can reach the listener twice. With a null name and no ids, nothing is sent and no
        // callback happens.
        if (name != null) {
            setGroupName(listener, shouldNotifySubscribers, roomId, name);
        }
        if (userIds != null && userIds.length > 0) {
            inviteParticipants(listener, shouldNotifySubscribers, roomId, userIds);
        }
    }

    @Override
    public int getUnreadAmount() {
        // Without personal data the count is 0 and the repository is not queried.
        User user = mApiController.getPersonalManagerInternal().getPersonalDataInternal();
        if (user == null) {
            return 0;
        } else {
            int userId = user.getId();
            return chatRepository.getAmountOfUnreadMessages(userId);
        }
    }

    @Override
    public String getUnsentMessage(int roomId) {
        ChatRoom chatRoom = chatRoomRepository.getItemById(roomId);
        // A stored null draft is returned as an empty string.
        return (chatRoom.getUnsentMessage() != null) ? chatRoom.getUnsentMessage() : "";
    }

    @Override
    public void setUnsentMessage(int roomId, String message) {
        // The draft is handed to the repository as given; no server call is made.
        chatRoomRepository.saveUnsentMessage(roomId, message);
    }

    private void addLeaveNotification(int roomId, String userName) {
        // The leaving user's first name, or an empty string when unknown, is formatted into the
        // string resource.
        String messageText = Api.getContext().getString(R.string.group_chat_leave, userName);
        // The timestamp is cut to whole seconds and then shifted by timeOffset(). Example: a clock
        // value of 1,000,123,456 ms becomes 1,000,123,000, and with a 7,200,000 offset it becomes
        // 992,923,000. Sender 0 and type 103 are outside isSupportedMessageType.
        ChatMessage message = new ChatMessage.Builder(roomId,
                0,
                ChatMessage.USER_LEFT_MESSAGE,
                messageText).timestamp(System.currentTimeMillis() / 1000L * 1000L - timeOffset()).build();
        message.setStatus(ChatMessage.SEEN_STATUS);

        // Subscribers get the message object the repository hands back. A failed save is silent.
        chatRepository.saveNotificationMessage(message, new SetChatNotificationCallback() {
            @Override
            public void onSuccess(ChatMessage message) {
                notifyObservers(GroupChatEvent.CHAT_NOTIFICATION_MESSAGE, message);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    private void addJoinNotification(int roomId, String userName) {
        // This builds the same kind of local entry as addLeaveNotification, but with
        // USER_JOIN_MESSAGE and the join text; the timestamp is worked out the same way.
        String messageText = Api.getContext().getString(R.string.group_chat_join, userName);
        ChatMessage message = new ChatMessage.Builder(roomId,
                0,
                ChatMessage.USER_JOIN_MESSAGE,
                messageText).timestamp(System.currentTimeMillis() / 1000L * 1000L - timeOffset()).build();
        message.setStatus(ChatMessage.SEEN_STATUS);

        chatRepository.saveNotificationMessage(message, new SetChatNotificationCallback() {
            @Override
            public void onSuccess(ChatMessage message) {
                notifyObservers(GroupChatEvent.CHAT_NOTIFICATION_MESSAGE, message);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * The renamer is looked up by id; an unknown user gives an empty name. The resource is
     * formatted with the name first and the new room name second.
     */
    private void addNameUpdateNotification(final int roomId, final String name, int userId) {
        User user = userRepository.getItemById(userId);
        String userName = (user != null) ? user.getFirstName() : "";
        String messageText = Api.getContext().getString(R.string.group_name_update, userName, name);

        // Type 102 is written as a number here, while the other entries use ChatMessage constants.
        // Sender 0 and a time cut to whole seconds match the join and leave entries.
        ChatMessage message = new ChatMessage.Builder(roomId,
                0,
                102,
                messageText).timestamp(System.currentTimeMillis() / 1000L * 1000L - timeOffset()).build();
        message.setStatus(ChatMessage.SEEN_STATUS);

        chatRepository.saveNotificationMessage(message, new SetChatNotificationCallback() {
            @Override
            public void onSuccess(ChatMessage message) {
                notifyObservers(GroupChatEvent.CHAT_NOTIFICATION_MESSAGE, message);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * The caller's callback receives the save result directly, so createGroupChat can wait for it
     * before reporting the room.
     */
    private void addRoomCreatedNotification(int roomId, String roomName, SetChatNotificationCallback callback) {
        String messageText = Api.getContext().getString(R.string.room_created_notification, roomName);

        // Unlike the other local entries, the milliseconds are kept here and only timeOffset() is
        // subtracted. Type 101 marks the room-created entry.
        ChatMessage message = new ChatMessage.Builder(roomId,
                0,
                ChatMessage.USER_CREATE_MESSAGE,
                messageText).timestamp(Calendar.getInstance().getTimeInMillis() - timeOffset()).build();
        message.setStatus(ChatMessage.SEEN_STATUS);

        chatRepository.saveNotificationMessage(message, callback);
    }

    /**
     * The local name changes only if the response's first element reads as true. A false or
     * unreadable answer means no local change and no callback to anyone.
     */
    private void setGroupName(final GroupUpdateListener listener, final boolean shouldNotifySubscribers, final int roomId, final String name) {
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_SET_ROOM_NAME, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                if (new SuccessResponseParams(data).isSuccess()) {
                    chatRoomRepository.updateChatRoom(roomId, name, null, null);
                    final ChatRoom chatRoom = getChatRoom(roomId);
                    if (listener != null) {
                        threadManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onGroupChatNameUpdated(chatRoom);
                            }
                        });
                    }
                    if (shouldNotifySubscribers) {
                        notifyObservers(GroupChatEvent.GROUP_CHAT_NAME_UPDATED, chatRoom);
                    }
                }
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, new SetGroupNameParams(roomId, name));
    }

    /**
     * As with renaming, only a true response updates the room. Invited ids with no stored user are
     * not added locally, though the server received them all.
     */
    private void inviteParticipants(final GroupUpdateListener listener, final boolean shouldNotifySubscribers, final int roomId, final Integer... userIds) {
        requestManager.sendMessage(ServerMethods.GROUP_CHAT_INVITE, new RequestListener() {
            @Override
            public void onResponse(Object... data) {
                if (new SuccessResponseParams(data).isSuccess()) {
                    List<User> participants = new ArrayList<>();
                    for (int userId : userIds) {
                        User user = userRepository.getItemById(userId);
                        if (user != null) {
                            participants.add(user);
                        }
                    }
                    chatRoomRepository.updateChatRoom(roomId, null, participants, null);
                    if (listener != null) {
                        threadManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onGroupParticipantsUpdated();
                            }
                        });
                    }
                    if (shouldNotifySubscribers) {
                        notifyObservers(GroupChatEvent.GROUP_CHAT_PARTICIPANTS_UPDATED);
                    }
                }
            }

            @Override
            public void onError(final ApiError error, Object... data) {
                if (listener != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
                if (shouldNotifySubscribers) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }
        }, new InviteParticipantsParams(roomId, userIds));
    }


    /**
     * The event kinds notifyObservers dispatches. The switch there decides which GroupChatListener
     * method each one reaches and what type data[0] must have.
     */
    enum GroupChatEvent {
        GROUP_CHAT_CREATED,
        GROUP_CHAT_GET,
        GROUP_CHAT_NAME_UPDATED,
        GROUP_CHAT_PARTICIPANTS_UPDATED,
        ON_ERROR,
        SEND_CHAT_MESSAGE_RESPONSE,
        SEND_CHAT_MESSAGE_ERROR,
        GET_CHAT_MESSAGE_HISTORY_RESPONSE,
        GROUP_LEFT,
        GROUP_DELETED,
        GROUP_MESSAGE_RECEIVED,
        CHAT_MESSAGE_STATUS_SET,
        CHAT_NOTIFICATION_MESSAGE
    }

    /**
     * Incoming messages update the room's last-message summary, the room is saved, and then the
     * message is saved; the two saves are chained so that the message is written only after the
     * room.
     */
    private void handleReceivedMessage(final ReceivedMessageParams params) {
        // Unparsed messages, unsupported types, and rooms that are not stored, are ignored without
        // notice.
        if (params.getMessage() != null && isSupportedMessageType(params.getMessage().getType()) && getChatRoom(params.getRoomId()) != null) {
            final ChatRoom room = getChatRoom(params.getRoomId());
            room.setLastMessageData(params.getMessage().getTextData());
            room.setLastMessageType(params.getMessage().getType());
            room.setSentTime(params.getMessage().getTimestamp());

            User userSender = userRepository.getItemById(params.getMessage().getSenderId());
            if (userSender != null) {
                // Only the first word of the sender's first name is kept. A two-word first name
                // therefore shows as its first word.
                room.setSender(userSender.getFirstName().split(" ")[0]);
            } else {
                room.setSender(null);
            }

            // messages in a private room (type 1) get status 1
            if (room.getType() == ChatRoom.TYPE_PERSONAL) {
                params.getMessage().setStatus(ChatMessage.DELIVERED_STATUS);
            }

            // The room is saved before the message. A failure at either step goes to subscribers
            // as ON_ERROR and stops the chain.
            chatRoomRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                @Override
                public void onSuccess() {
                    chatRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                        @Override
                        public void onSuccess() {
                            // A private message from another user is confirmed to the server with
                            // its delivered status before subscribers are told. Messages in group
                            // rooms, and the own user's messages, are announced at once.
                            if (room.getType() == ChatRoom.TYPE_PERSONAL && params.getMessage().getSenderId() != mApiController.getPersonalManagerInternal().getPersonalDataInternal().getId()) {
                                setChatMessageStatus(params.getMessage().getMessageId(), params.getMessage().getStatus(), new ChatMessageStatusListener() {
                                    @Override
                                    public void onStatusSet(int messageId) {
                                        notifyObservers(GroupChatEvent.GROUP_MESSAGE_RECEIVED, getChatMessage(params.getMessage().getMessageId()));
                                    }

                                    @Override
                                    public void onError(ApiError error) {
                                        notifyObservers(GroupChatEvent.ON_ERROR, error);
                                    }
                                });
                            } else {
                                notifyObservers(GroupChatEvent.GROUP_MESSAGE_RECEIVED, getChatMessage(params.getMessage().getMessageId()));
                            }
                        }

                        @Override
                        public void onError(ApiError error) {
                            notifyObservers(GroupChatEvent.ON_ERROR, error);
                        }
                    }, params.getMessage());
                }

                @Override
                public void onError(ApiError error) {
                    notifyObservers(GroupChatEvent.ON_ERROR, error);
                }
            }, room);
        }
    }

    /**
     * Only these five message types are accepted from pushes; all other types are dropped by
     * handleReceivedMessage.
     */
    public static boolean isSupportedMessageType(int messageType) {
        return messageType == ChatMessage.TEXT_MESSAGE || messageType == ChatMessage.IMAGE_MESSAGE
                || messageType == ChatMessage.VIDEO_MESSAGE || messageType == ChatMessage.AUDIO_MESSAGE
                || messageType == ChatMessage.LOCATION_MESSAGE;
    }

    @Override
    public void notifyObservers(final GroupChatEvent notificationObject, final Object... data) {
        // One runnable is posted for the whole dispatch, so every subscriber is called on the main
        // thread in list order. data[0] is cast to the type each event expects, for example an
        // Integer for GROUP_LEFT. Events without data ignore the array, and event kinds with no
        // case reach no listener method.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (GroupChatListener listener : mSubscriberList) {
                    switch (notificationObject) {
                        case GROUP_CHAT_CREATED:
                            listener.onGroupChatCreated((ChatRoom) data[0]);
                            break;
                        case GROUP_CHAT_GET:
                            listener.onGroupChatsGet((List<ChatRoom>) data[0]);
                            break;
                        case GROUP_CHAT_NAME_UPDATED:
                            listener.onGroupChatNameUpdated((ChatRoom) data[0]);
                            break;
                        case GROUP_CHAT_PARTICIPANTS_UPDATED:
                            listener.onGroupParticipantsUpdated();
                            break;
                        case SEND_CHAT_MESSAGE_RESPONSE:
                            listener.onSendChatMessageResponse();
                            break;
                        case GROUP_LEFT:
                            listener.onGroupLeave((Integer) data[0]);
                            break;
                        case GROUP_DELETED:
                            listener.onGroupDeleted((Integer) data[0]);
                            break;
                        case GROUP_MESSAGE_RECEIVED:
                            listener.onGroupMessageReceived((ChatMessage) data[0]);
                            break;
                        case CHAT_MESSAGE_STATUS_SET:
                            listener.onChatMessageStatusSet((Integer) data[0]);
                            break;
                        case CHAT_NOTIFICATION_MESSAGE:
                            listener.onChatNotificationReceived((ChatMessage) data[0]);
                            break;
                        case ON_ERROR:
                            listener.onError((ApiError) data[0]);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds [name, [ids]]. Example: "Team" with ids {3, 5} gives ["Team", [3, 5]].
     * createGroupChat rejects an empty list before building this, so the null branch is not
     * reached from there.
     */
    private class CreateGroupParams implements ParamsInterface {

        private String name;
        private Integer[] userIds;

        CreateGroupParams(String name, Integer[] userIds) {
            this.name = name;
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(name);

            if (userIds != null && userIds.length > 0) {
                JSONArray userIdArray = new JSONArray();
                for (int userId : userIds) {
                    userIdArray.put(userId);
                }
                root.put(userIdArray);
            } else {
                root.put(null);
            }

            return root;
        }
    }

    /**
     * Reads the new room id from the first element of the response array. Example: [17] gives 17.
     * A parse error is logged and leaves 0.
     */
    private class CreateGroupResponseParams {

        private int roomId;

        CreateGroupResponseParams(Object[] data) {
            JSONArray root = (JSONArray) data[0];

            try {
                roomId = root.getInt(0);
            } catch (JSONException e) {
                Log.d(TAG, "CreateGroupResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        int getRoomId() {
            return roomId;
        }
    }

    private class GetChatRoomsResponseParams {

        private List<ChatRoom> rooms = new ArrayList<>();

        /**
         * Expects data[0] to be an array whose first element is the list of room objects. Any JSON
         * or date error ends the whole loop, so rooms before the failing one are kept and the rest
         * are lost.
         */
        GetChatRoomsResponseParams(Object[] data) {
            JSONArray root = (JSONArray) data[0];

            try {
                JSONArray roomsArray = root.getJSONArray(0);

                for (int i = 0; i < roomsArray.length(); i++) {
                    ChatRoom room = new ChatRoom();

                    JSONObject roomObject = roomsArray.getJSONObject(i);
                    final JSONArray participantArray = roomObject.getJSONArray("participants");
                    final RealmList<User> participants = new RealmList<>();

                    int[] ids = new int[participantArray.length()];
                    for (int j = 0; j < participantArray.length(); j++) {
                        ids[j] = participantArray.getInt(j);
                    }

                    // Only participants found in the user store are added; the ids themselves are
                    // not kept on the room here.
                    participants.addAll(userRepository.getUsersById(ids));


                    //find the other participant of a private room
                    for (User user : participants) {
                        if (roomObject.getInt("room_type") == ChatRoom.TYPE_PERSONAL) {
                            if (!user.getIsLoggedIn()) {
                                room.setParticipant(user);
                            }
                        }
                    }

                    room.setId(roomObject.getInt("room_id"));
                    room.setType(roomObject.getInt("room_type"));
                    room.setGroupName(roomObject.isNull("room_name") ? null : roomObject.getString("room_name"));
                    room.setStatus(roomObject.getInt("status"));

                    // getString turns a JSON null into the text "null", which is why that text is
                    // mapped to type 0 here, the same way the sender check handles it below.
                    String msg_type = roomObject.getString("msg_type");

                    room.setLastMessageType((msg_type == null || msg_type.equals("null")) ? 0 : Integer.parseInt(msg_type));
                    room.setLastMessageData(roomObject.isNull("msg_data") ? null : roomObject.getString("msg_data"));
                    room.setUsers(participants);

                    String senderString = roomObject.getString("sender");
                    if (senderString != null && !senderString.equals("null")) {
                        User userSender = userRepository.getItemById(Integer.parseInt(senderString));
                        if (userSender != null) {
                            room.setSender(userSender.getFirstName().split(" ")[0]);
                        }
                    }

                    // throws when "sent_time" is missing
                    roomObject.getString("sent_time");

                    // sent_time is preferred, then created, and otherwise the time is null. The
                    // pattern is read in the device's default zone, and any text after the
                    // milliseconds, such as a zone mark, is not read.
                    if (!roomObject.isNull("sent_time")) {
                        room.setSentTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(roomObject.getString("sent_time")).getTime());
                    } else if (!roomObject.isNull("created")) {
                        room.setSentTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(roomObject.getString("created")).getTime());
                    } else {
                        room.setSentTime(null);
                    }

                    rooms.add(room);

                }
            } catch (JSONException | ParseException e) {
                Log.d(TAG, "GetChatRoomsResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        List<ChatRoom> getRooms() {
            return rooms;
        }
    }

    /**
     * Used for server calls that take no arguments, such as fetching the room list.
     */
    private class EmptyParams implements ParamsInterface {

        @Override
        public JSONArray getParams() {
            return new JSONArray();
        }
    }

    /**
     * Builds [roomId, type, text]. Example: room 12, a text type and "hi" give [12, type, "hi"].
     */
    private class SendMessageParams implements ParamsInterface {

        private int roomId;
        private int type;
        private String text;

        SendMessageParams(int roomId, int type, String text) {
            this.roomId = roomId;
            this.type = type;
            this.text = text;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(roomId);
            root.put(type);
            root.put(text);

            return root;
        }
    }

    private class SendMessageResponseParams {

        int messageId;
        long timestamp;

        /**
         * Expects an object in the first element. msg_id is read before sent_time, so a bad time
         * keeps the id and leaves the timestamp 0.
         */
        SendMessageResponseParams(Object[] data) {
            JSONArray root = (JSONArray) data[0];

            try {
                JSONObject msgObject = root.getJSONObject(0);

                messageId = msgObject.getInt("msg_id");
                timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(msgObject.getString("sent_time")).getTime();
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        int getMessageId() {
            return messageId;
        }

        long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Builds [roomId, msgId, msgNum]; msgId and msgNum are put into the array as given, even when
     * null.
     */
    private class ChatHistoryParams implements ParamsInterface {

        private int roomId;
        private Integer msgId;
        private Integer msgNum;

        ChatHistoryParams(int roomId, Integer msgId, Integer msgNum) {
            this.roomId = roomId;
            this.msgId = msgId;
            this.msgNum = msgNum;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(roomId);
            root.put(msgId);
            root.put(msgNum);

            return root;
        }
    }

    private class ChatHistoryResponseParams {

        private List<ChatMessage> messages = new ArrayList<>();

        /**
         * Each object in the first element becomes a message with the given roomId, sender, type,
         * text, server id, time and status. A JSON or date error stops the loop and keeps the
         * messages parsed before it.
         */
        ChatHistoryResponseParams(Object[] data, int roomId) {
            JSONArray root = (JSONArray) data[0];

            try {
                JSONArray historyArray = root.getJSONArray(0);

                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject msgObject = historyArray.getJSONObject(i);

                    String sentTimeString = msgObject.getString("sent_time");
                    Date sentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(sentTimeString);

                    ChatMessage message = new ChatMessage.Builder(roomId,
                            msgObject.getInt("sender"),
                            msgObject.getInt("msg_type"),
                            msgObject.getString("msg_data"))
                            .messageId(msgObject.getInt("msg_id"))
                            .timestamp(sentTime.getTime())
                            .status(msgObject.getInt("status"))
                            .build();

                    messages.add(message);
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        List<ChatMessage> getMessages() {
            return messages;
        }
    }

    /**
     * Builds [roomId, name] for the rename call.
     */
    private class SetGroupNameParams implements ParamsInterface {

        private int roomId;
        private String name;

        SetGroupNameParams(int roomId, String name) {
            this.roomId = roomId;
            this.name = name;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(roomId);
            root.put(name);

            return root;
        }
    }

    /**
     * Builds [roomId, [ids]]. Example: room 9 with ids {4, 6} gives [9, [4, 6]].
     */
    private class InviteParticipantsParams implements ParamsInterface {

        private int roomId;
        private Integer[] userIds;

        InviteParticipantsParams(int roomId, Integer[] userIds) {
            this.roomId = roomId;
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(roomId);

            if (userIds != null && userIds.length > 0) {
                JSONArray userIdsArray = new JSONArray();
                for (int userId : userIds) {
                    userIdsArray.put(userId);
                }
                root.put(userIdsArray);
            } else {
                root.put(null);
            }

            return root;
        }
    }

    private class SuccessResponseParams {

        boolean success;

        /**
         * Reads the first element as a boolean. On a parse error, success stays false, which
         * callers treat like a refusal.
         */
        SuccessResponseParams(Object[] data) {
            JSONArray root = (JSONArray) data[0];

            try {
                success = root.getBoolean(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public boolean isSuccess() {
            return success;
        }
    }


    /**
     * Builds [roomId], the argument shared by rejoin, leave and delete.
     */
    private class RoomIdParams implements ParamsInterface {

        private int roomId;

        RoomIdParams(int roomId) {
            this.roomId = roomId;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(roomId);

            return root;
        }
    }

    private class ReceivedMessageParams {

        int roomId;
        int type;
        ChatMessage message;

        /**
         * Payload layout is [type, roomId, message object]. A failure before the object is created
         * leaves message null and the push is ignored. A failure after it is created, in a field
         * such as msg_id, leaves a partly filled message that is still handled.
         */
        ReceivedMessageParams(Object... data) {
            JSONArray root = (JSONArray) ((Object[]) data[0])[0];

            try {
                type = root.getInt(0);
                roomId = root.getInt(1);

                JSONObject messageObject = root.getJSONObject(2);
                String timestamp = messageObject.getString("sent_time");
                // The server time is parsed in the device's default zone, the same way the other
                // parsers here read times.
                Date sentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(timestamp);

                message = new ChatMessage();
                message.setMessageId(messageObject.getInt("msg_id"));
                message.setSenderId(messageObject.getInt("sender"));
                message.setType(messageObject.getInt("msg_type"));
                message.setTextData(messageObject.getString("msg_data"));
                message.setStatus(messageObject.getInt("status"));
                message.setTimestamp(sentDate.getTime());
                message.setRoomId(roomId);

            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        int getRoomId() {
            return roomId;
        }

        ChatMessage getMessage() {
            return message;
        }
    }

    private class GroupStartParams {

        private int type;
        private int roomId;
        private String name;
        private Long timestamp;
        private Integer[] userIds;

        /**
         * Payload layout is [type, roomId, name, time, [ids]]. A bad time gives 0 through
         * parseTimestamp. A JSON error stops parsing and leaves userIds null when it happens
         * before the id array.
         */
        GroupStartParams(Object... data) {
            JSONArray root = (JSONArray) ((Object[]) data[0])[0];

            try {
                type = root.getInt(0);
                roomId = root.getInt(1);
                name = root.getString(2);

                timestamp = parseTimestamp(root.getString(3));

                JSONArray idsArray = root.getJSONArray(4);
                userIds = new Integer[idsArray.length()];
                for (int i = 0; i < idsArray.length(); i++) {
                    userIds[i] = idsArray.getInt(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int getRoomId() {
            return roomId;
        }

        public String getName() {
            return name;
        }

        public Integer[] getUserIds() {
            return userIds;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        /**
         * A date parse error is logged and 0 is returned, so the room is created with time 0
         * rather than failing.
         */
        private Long parseTimestamp(String timestamp) {
            Long ts = 0L;
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            try {
                Date date = format.parse(timestamp);
                ts = date.getTime();
            } catch (ParseException e) {
                Log.d(TAG, "ParseTimestamp exception " + e);
            }
            return ts;
        }
    }

    private class GroupNameUpdateParams {

        private int roomId;
        private int userId;
        private String name;

        /**
         * Payload layout is [roomId, userId, name], where userId is the user who renamed the room.
         */
        GroupNameUpdateParams(Object... data) {
            JSONArray root = (JSONArray) ((Object[]) data[0])[0];

            try {
                roomId = root.getInt(0);
                userId = root.getInt(1);
                name = root.getString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int getRoomId() {
            return roomId;
        }

        public int getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }
    }

    private class ParticipantParams {

        private int roomId;
        private int userId;

        /**
         * Payload layout is [roomId, userId]; it is shared by the join and leave pushes.
         */
        ParticipantParams(Object... data) {
            JSONArray root = (JSONArray) ((Object[]) data[0])[0];

            try {
                roomId = root.getInt(0);
                userId = root.getInt(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int getRoomId() {
            return roomId;
        }

        public int getUserId() {
            return userId;
        }
    }

    private class RejoinResponseParams {

        private Integer[] userIds;

        /**
         * The first element is the array of ids now in the room. On a parse error userIds stays
         * null.
         */
        RejoinResponseParams(Object[] data) {
            JSONArray root = (JSONArray) data[0];

            try {
                JSONArray idsArray = root.getJSONArray(0);
                userIds = new Integer[idsArray.length()];
                for (int i = 0; i < idsArray.length(); i++) {
                    userIds[i] = idsArray.getInt(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Integer[] getUserIds() {
            return userIds;
        }
    }

    private class SetMessageStateParams implements ParamsInterface {

        private int messageId;
        private int state;

        /**
         * Builds [messageId, state] for the status call.
         */
        public SetMessageStateParams(int messageId, int state) {
            this.messageId = messageId;
            this.state = state;
        }

        @Override
        public JSONArray getParams() {
            JSONArray root = new JSONArray();

            root.put(messageId);
            root.put(state);

            return root;
        }
    }

    private class MessageStatusParams {

        private int header;
        private int messageId;
        private int status;

        /**
         * Payload layout is [header, messageId, status]. On a parse error the fields read so far
         * keep their values and the rest stay 0.
         */
        MessageStatusParams(Object... data) {
            JSONArray root = (JSONArray) ((Object[]) data[0])[0];

            try {
                header = root.getInt(0);
                messageId = root.getInt(1);
                status = root.getInt(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getMessageId() {
            return messageId;
        }

        public int getStatus() {
            return status;
        }
    }
}
