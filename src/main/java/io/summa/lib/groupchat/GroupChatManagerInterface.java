package io.summa.lib.groupchat;

import io.summa.lib.chat.ChatMessageStatusListener;
import io.summa.lib.chat.ChatRejoinListener;
import io.summa.lib.chat.GetChatMessageHistoryListener;
import io.summa.lib.chat.SendChatMessageListener;
import io.summa.lib.helper.SubscriberInterface;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;

import java.util.List;

/**
 * GroupChatManager interface.
 * Consists of all of the functionality needed to use group chat functions
 */
@SuppressWarnings("UnusedDeclaration")
public interface GroupChatManagerInterface extends SubscriberInterface<GroupChatListener> {

    /**
     * Function creates new group chat
     *
     * @param createListener listener for callbacks
     * @param name name of the newly created group chat
     * @param userIds id of users to include into group
     */
    void createGroupChat(GroupCreateListener createListener, boolean shouldNotifySubscribers,  String name, Integer... userIds);

    /**
     * Same as the overload above but without the shouldNotifySubscribers flag; the value used in
     * its place is decided by the implementing manager.
     */
    void createGroupChat(GroupCreateListener createListener, String name, Integer... userIds);

    /**
     * Function creates new group chat
     *
     * @param name name of the newly created group chat
     * @param userIds id of users to include into group
     */
    void createGroupChat(String name, Integer... userIds);

    /**
     * Function gets currently active group chat rooms
     */
    void getChatRooms();

    /**
     * Function gets currently active group chat rooms
     * @param getChatRoomsListener listener used for callbacks to fragment/activity
     */
    void getChatRooms(GetChatRoomsListener getChatRoomsListener);


    /**
     * Function gets currently active group chat rooms
     * @param getChatRoomsListener listener used for callbacks to fragment/activity
     * @param shouldNotifySubscribers true if subscribers should be notified
     */
    void getChatRooms(GetChatRoomsListener getChatRoomsListener, boolean shouldNotifySubscribers);

    /**
     * Function gets unread messages from chat specified by chatId.
     * @param chatMessageHistoryListener listener for callbacks
     * @param chatId id of the room where messages are collected
     * @param msgId message id of the history request
     */
    void getUnreadMessages(GetChatMessageHistoryListener chatMessageHistoryListener, int chatId, int msgId);

    /**
     * Function updates chat id, user ids and name for
     * already existing group chat
     *
     * @param updateListener listener for callbacks
     * @param chatRoomId id of the group chat to update
     * @param name new name for the group chat
     * @param userIds ids of users to include into group
     */
    void updateGroupChat(GroupUpdateListener updateListener,
                         boolean shouldNotifySubscribers,
                         int chatRoomId,
                         String name,
                         @SuppressWarnings("UnusedParameters") Integer... userIds);

    /**
     * Function updates chat id, user ids and name for
     * already existing group chat
     *
     * @param updateListener listener for callbacks
     * @param chatRoomId id of the group chat to update
     * @param name new name for the group chat
     * @param userIds ids of users to include into group
     */
    void updateGroupChat(GroupUpdateListener updateListener,
                         int chatRoomId,
                         String name,
                         @SuppressWarnings("UnusedParameters") Integer... userIds);

    /**
     * Function updates chat id, user ids and name for
     * already existing group chat
     *
     * @param chatRoomId id of the group chat to update
     * @param name new name for the group chat
     * @param userIds ids of users to include into group
     */
    void updateGroupChat(final int chatRoomId,
                         final String name,
                         @SuppressWarnings("UnusedParameters") Integer... userIds);

    /**
     * Function deletes group chat, identified by the parameter
     *
     * @param chatRoomId id of the group chat to delete
     */
    void deleteGroup(int chatRoomId);

    /**
     * Function leaves group chat, identified by the parameter
     *
     * @param chatRoomId id of the group chat to leave
     */
    void leaveGroup(int chatRoomId);

    /**
     * Function rejoins the group chat
     *
     * @param chatRoomId id of the group chat being rejoined
     * @param listener listener for the response received from the server
     */
    void rejoinGroup(int chatRoomId, ChatRejoinListener listener);

    /**
     * Function sends chatMessage to the user or group with specified id.
     * Message is saved to database before it is sent.
     * If message is sent successfully, it is then updated to the database.
     *
     * @param chatMessage chat message object to send
     */
    void sendChatMessage(ChatMessage chatMessage);

    /**
     * Function sends chatMessage to the user or group with specified id.
     * Message is saved to database before it is sent.
     * If message is sent successfully, it is then updated to the database.
     *
     * @param sendChatMessageListener chatMessageSendListener
     * @param chatMessage chat message object to send
     */
    void sendChatMessage(ChatMessage chatMessage, SendChatMessageListener sendChatMessageListener);

    /**
     * Function sends chatMessage to the user or group with specified id.
     * Message is saved to database before it is sent.
     * If message is sent successfully, it is then updated to the database.
     *
     * @param sendChatMessageListener chatMessageSendListener
     * @param chatMessage chat message object to send
     * @param shouldNotifySubscribers should the subscribers be notified
     */
    void sendChatMessage(ChatMessage chatMessage, SendChatMessageListener sendChatMessageListener, boolean shouldNotifySubscribers);

    /**
     * Function sets chatMessage status to DELIVERED or PSEN to the sender.
     * @param chatMessageId chatMessage id
     * @param status const value, can be DELIVERED (1) ou PSEN (2)
     */
    void setChatMessageStatus(int chatMessageId, int status);

    /**
     * Function sets chatMessage status to DELIVERED or PSEN to the sender.
     * @param chatMessageId chatMessage id
     * @param status const value, can be DELIVERED (1) or PSEN (2)
     * @param chatMessageStatusListener chatMessageStatusListener listener
     */
    void setChatMessageStatus(int chatMessageId, int status, ChatMessageStatusListener chatMessageStatusListener);

    /**
     * Function sets chatMessage status to DELIVERED or PSEN to the sender.
     * @param chatMessageId chatMessage id
     * @param status const value, can be DELIVERED (1) ou PSEN (2)
     * @param chatMessageStatusListener chatMessageStatusListener listener
     * @param shouldNotifySubscribers shouldNotifySubscribers
     */
    void setChatMessageStatus(int chatMessageId, int status, ChatMessageStatusListener chatMessageStatusListener, boolean shouldNotifySubscribers);

    /**
     * Function fetches chat message history by specified chatId, msgId and msgNum if needed.
     *
     * @param chatMessageListener chatMessageListener
     * @param chatId id of the group chat
     * @param msgId message id
     * @param msgNum maximum amount of messages to be fetched
     */
    void getChatHistory(GetChatMessageHistoryListener chatMessageListener, int chatId, Integer msgId, Integer msgNum);

    /**
     * Function fetches chat message history from local database,
     * specified by chatId, size and offset if needed.
     *
     * @param chatMessageListener ChatMessageHistoryListener
     * @param chatId id of the group chat
     * @return list of chat messages
     */
    List<ChatMessage> getChatHistoryDB(GetChatMessageHistoryListener chatMessageListener, int chatId);

    /**
     * Function fetches all unread group chat messages
     *
     * @return number of unread messages
     */
    int getUnreadAmount();

    /**
     * Looks up one chat message by its id, such as the id passed to
     * GroupChatListener.onChatMessageStatusSet.
     */
    @SuppressWarnings("UnusedDeclaration")
    ChatMessage getChatMessage(int chatMessageId);

    /**
     * Function fetches unsent message from shared preferences specified by chatId.
     * When room is opened and text is written, this is called to load the text into GUI.
     * @param chatId id of the group chat
     * @return String
     */
    String getUnsentMessage(int chatId);

    /**
     * Function sets unsent message to the shared preferences specified by chatId.
     * When chat room is is cleared, this method is used to save the text
     * @param chatId id of the chat to save unsent otherMessage to
     * @param unsentMessage message to be saved
     */
    void setUnsentMessage(int chatId, String unsentMessage);

    /**
     * Returns the chat room by chat ID
     * @param chatRoomId - id of the chat room
     * @return chat room or null if doesn't exist
     */
    ChatRoom getChatRoom(int chatRoomId);

    /**
     * Returns the chat room by chat ID and type of the chat room
     * @param chatRoomId - group chat ID
     * @param chatRoomType - group chat type
     * @return chat room or null if doesn't exist
     */
    ChatRoom getChatRoom(int chatRoomId, int chatRoomType);

    /**
     * Returns the group chats list
     * @return - group chats list
     */
    List<ChatRoom> getChats();
}
