/*
 * Receives a batch of chat messages from the database or the server, or the error from a server
 * request.
 */
package io.summa.coligo.messenger.interactor;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

import java.util.List;

public interface ChatHistoryListener {
    void onChatHistoryResponse(List<ChatMessage> history);
    void onChatHistoryError(ApiError error);
}
