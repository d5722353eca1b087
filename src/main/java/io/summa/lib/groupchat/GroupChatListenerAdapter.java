package io.summa.lib.groupchat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;

import java.util.List;

/**
 * Empty implementation of {@link GroupChatListener},
 * so only the needed callbacks have to be overridden.
 */
@SuppressWarnings("UnusedDeclaration")
public class GroupChatListenerAdapter implements GroupChatListener {

    /**
     * Callback received when a group chat is created
     * containing the group chat object
     */
    @Override
    public void onGroupChatCreated(ChatRoom chatRoom) {

    }

    /**
     * Callback received when a group chat name has been updated
     * containing the updated group chat object
     */
    @Override
    public void onGroupChatNameUpdated(ChatRoom chatRoom) {

    }

    /**
     * Callback received when a group chat participants have been updated
     */
    @Override
    public void onGroupParticipantsUpdated() {

    }

    /**
     * Callback containing an array of group chats
     */
    @Override
    public void onGroupChatsGet(List<ChatRoom> chatRoomList) {

    }

    /**
     * Callback received when the user has successfully left the group
     * containing the group chat id the user has left
     */
    @Override
    public void onGroupLeave(int chatRoomId) {

    }

    /**
     * Callback received when the group chat has be deleted
     * containing the group chat id
     */
    @Override
    public void onGroupDeleted(int chatRoomId) {

    }

    /**
     * Callback received when a group message is received.
     * If a group chat window is open for the chat room, you can use this
     * callback to set status to PSEN
     */
    @Override
    public void onGroupMessageReceived(ChatMessage chatMessage) {

    }

    /**
     * Callback received when the chat message status is changed
     * containing the chat message id
     */
    @Override
    public void onChatMessageStatusSet(int chatMessageId) {

    }

    /**
     * Callback received when a chat message has been successfully sent
     */
    @Override
    public void onSendChatMessageResponse() {

    }

    /**
     * Callback received when an error occurs
     * containing the error code enum value representing the
     * reason for the error
     */
    @Override
    public void onError(ApiError error) {

    }

    /**
     * Callback received when a group chat notification is received
     * containing the relevant chat message object
     */
    @Override
    public void onChatNotificationReceived(ChatMessage chatMessage) {

    }
}
