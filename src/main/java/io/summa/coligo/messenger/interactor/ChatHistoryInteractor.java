/*
 * Fetches chat messages for the one room fixed at construction and reports them to one
 * ChatHistoryListener. getChatHistory reads the local database and calls the listener before
 * returning, while pullChatHistory asks the server and answers later through the same listener,
 * errors included. checkForMessages compares the database with a list already shown, and
 * getUnreadHistory passes its own listener and room straight to the group chat manager.
 */
package io.summa.coligo.messenger.interactor;

import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.Api;
import io.summa.lib.chat.GetChatMessageHistoryListener;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

import java.util.List;

public class ChatHistoryInteractor implements ChatHistoryInterface {

    public static final int MSG_NUM = 20;
    public static final String TAG = ChatHistoryInteractor.class.getSimpleName();
    private Api mLib;
    private ChatHistoryListener mHistoryListener;
    private int roomId;
    private Integer msgId, msgNum;

    public ChatHistoryInteractor(ChatHistoryListener historyListener, int roomId) {
        mLib = LibService.getApiInstance();
        mHistoryListener = historyListener;
        this.roomId = roomId;
    }

    public void getChatHistory() {
        List<ChatMessage> history = mLib.getGroupChatManager().getChatHistoryDB(null, roomId);
        // The listener is called on the caller's thread before this method returns.
        mHistoryListener.onChatHistoryResponse(history);
    }

    public void pullChatHistory(Integer msgId, int msgNum) {
        pullHistoryFromServer(msgId, msgNum);
    }

    /**
     * This uses the roomId argument, not the room given to the constructor, and replies to the
     * given listener, not the interactor's.
     */
    public void getUnreadHistory(GetChatMessageHistoryListener listener, int roomId, int msgId) {
        LibService.getApiInstance().getGroupChatManager().getUnreadMessages(listener, roomId, msgId);
    }

    /**
     * Returns the stored messages for this room that are not in chatHistory, matched by
     * ChatMessage equality; for example, 5 stored messages of which 3 are shown give the other 2.
     */
    public List<ChatMessage> checkForMessages(List<ChatMessage> chatHistory) {
        List<ChatMessage> history = mLib.getGroupChatManager().getChatHistoryDB(null, roomId);
        history.removeAll(chatHistory);
        return history;
    }

    private void pullHistoryFromServer(Integer msgId, Integer msgNum) {
        mLib.getGroupChatManager().getChatHistory(new GetChatMessageHistoryListener() {
            @Override
            public void onGetChatMessageHistory(List<ChatMessage> history) {
                mHistoryListener.onChatHistoryResponse(history);
            }

            @Override
            public void onError(ApiError error) {
                mHistoryListener.onChatHistoryError(error);
            }
        }, roomId, msgId, msgNum);
    }
}
