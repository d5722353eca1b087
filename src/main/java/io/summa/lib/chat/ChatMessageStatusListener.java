package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;

/**
 * Provides status callback for Chat status set. Should be used with an instance of {@link ChatManagerInterface#setChatMessageReadStatus} method
 */
public interface ChatMessageStatusListener {
    /**
     * Called in case of successfully setting a chat message status.
     *
     * @param messageId id of the chat message whose status was set
     */
    void onStatusSet(int messageId);

    /**
     * Called if an error occurred.
     *
     * @param error information about the error occurred
     */
    void onError(ApiError error);
}
