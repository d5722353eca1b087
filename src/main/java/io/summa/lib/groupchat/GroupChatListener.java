package io.summa.lib.groupchat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;

import java.util.List;

/**
 * Interface to be implemented by user
 * to be notified about the outcome of API request
 * or about data changes on the API side.
 */
@SuppressWarnings("UnusedDeclaration")
public interface GroupChatListener {
    /**
     * Callback informing about status change to DELIVERED and PSEN of a given chat message
     * @param chatMessageId id of the chat message whose status was changed
     */
    void onChatMessageStatusSet(int chatMessageId);

    /**
     * Callback informing about unread chat message.
     * If a group chat window is open for the chat message, you can use this
     * callback to set status to PSEN
     * @param chatMessage the unread chat message
     */
    void onChatNotificationReceived(ChatMessage chatMessage);

    /**
     * Callback informing about a group chat where the logged in user is added as a participant.
     * Note here that this callback is be also called after you create group chat yourself
     * @param chatRoom saved group chat
     */
    void onGroupChatCreated(ChatRoom chatRoom);

    /**
     * Callback informing about an updated group chat name
     * @param chatRoom updated group chat object
     */
    void onGroupChatNameUpdated(ChatRoom chatRoom);

    /**
     * Callback informing that group participants were updated
     */
    void onGroupParticipantsUpdated();

    /**
     * Callback containing an array of group chats
     * @param chatRooms array of GroupChat objects
     */
    void onGroupChatsGet(List<ChatRoom> chatRooms);

    /**
     * Callback informing that chat has been deleted
     * @param chatRoomId id of the deleted chat
     */
    void onGroupDeleted(int chatRoomId);

    /**
     * Callback informing that the user has successfully left a group chat
     * @param chatRoomId Id of the group chat the user has left
     */
    void onGroupLeave(int chatRoomId);

    /**
     * Callback received when a group message is received.
     * If a group chat window is open for the chat room, you can use this
     * callback to set status to PSEN
     * @param chatMessage received group message
     */
    void onGroupMessageReceived(ChatMessage chatMessage);


    /**
     * Callback informing that a chat message has been send successfully
     */
    void onSendChatMessageResponse();

    /**
     * Callback informing about the error
     */
    void onError(ApiError error);
}
