package io.summa.lib.groupchat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;

import java.util.List;

/**
 * Interface to be implemented by user
 * to be notified about the outcome of API request
 * or about data changes on the API side.
 */
public interface GetChatRoomsListener{
    /**
     * Callback informing about the outcome of the API request
     */
    void onSuccess(List<ChatRoom> chatRooms);

    /**
     * Callback informing about error
     * @param error
     */
    void onError(ApiError error);
}
