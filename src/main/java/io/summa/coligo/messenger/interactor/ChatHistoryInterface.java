package io.summa.coligo.messenger.interactor;

import io.summa.lib.chat.GetChatMessageHistoryListener;
import io.summa.lib.model.realm.ChatMessage;

import java.util.List;

/**
 * Chat history operations for a single room, served from local storage or the server.
 */
public interface ChatHistoryInterface {

    void getChatHistory();
    void pullChatHistory(Integer msgId, int msgNum);
    void getUnreadHistory(GetChatMessageHistoryListener listener, int roomId, int msgId);
    List<ChatMessage> checkForMessages(List<ChatMessage> chatHistory);
}
