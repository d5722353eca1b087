package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;

/**
 * Used for communicating the result of chat joining from client {@link ChatManagerInterface#rejoinChat(ChatRoom, ChatRejoinListener)}.
 */
public interface ChatRejoinListener {
    /**
     * Called in case of successfully joining chat.
     *
     * @param chatRoom information about joined chat
     */
    void onSuccess(ChatRoom chatRoom);

    /**
     * Called if an error occurred.
     *
     * @param error information about the error occurred
     */
    void onError(ApiError error);
}
