package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

import java.util.List;

/**
 * Provides call back for retrieving Chat history from server.
 * Use {@link ChatManagerInterface#getChatMessageHistory} method for obtaining chat messages history from server.
 *
 */
public interface GetChatMessageHistoryListener {

    /**
     * Called if an error occurred.
     *
     * @param error information about the error occurred
     */
    void onError(ApiError error);

    /**
     * Called if chat history available and returned from server.
     *
     * @param list item which holds all messages in chat
     */
    void onGetChatMessageHistory(List<ChatMessage> list);


}
