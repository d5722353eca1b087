/*
 * Operations a chat presenter offers: pulling chat history, sending text or media to a room by id,
 * lifecycle hooks and fetching unread messages.
 */
package io.summa.coligo.messenger.presenter;

public interface ChatPresenterInterface {
    void pullRecentChatHistory();

    void pullChatHistory();

    void sendTextMessage(int chatRoomId, int type, String plainText);

    void sendImageMessage(int chatRoomId, String file);

    void sendVideoMessage(int chatRoomId, String file);

    void sendAudioMessage(int chatRoomId, String file);

    void onResume();

    void onPause();

    void getUnreadMessages();
}
