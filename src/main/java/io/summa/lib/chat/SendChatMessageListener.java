package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

/**
 * Provides call back for sending message to Chat.
 * Use an instance with {@link ChatManagerInterface#sendChatMessage} method.
 *
 */
public interface SendChatMessageListener {
    /**
     * Called if an error occurred.
     *
     * @param error information about the error occurred
     */
    void onError(ApiError error);

    /**
     * Called if response returned.
     *
     * @param message data returned after sending chat message is successful
     */
    void onSendChatMessageResponse(ChatMessage message);
}
