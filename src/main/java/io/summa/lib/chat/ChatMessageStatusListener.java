package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;

/**
 * Provides status callback for Chat status set. Should be used with an instance of {@link ChatManagerInterface#setChatMessageReadStatus} method
 */
public interface ChatMessageStatusListener {
    /**
     * Called in case of successfully setting a chat message status.
     *
     * @param statusCode information about set chat status
     */
    void onStatusSet(int statusCode);

    /**
     * Called if an error occurred.
     *
     * @param error information about the error occurred
     */
    void onError(ApiError error);
}
