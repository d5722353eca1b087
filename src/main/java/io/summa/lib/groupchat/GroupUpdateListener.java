package io.summa.lib.groupchat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;

/**
 * Listener for the outcome of a single updateGroupChat call, reporting a name change, a
 * participant change or an error.
 */
public interface GroupUpdateListener {

    void onError(ApiError error);

    /**
     * Callback informing about an updated group chat name
     * @param chatRoom updated group chat object
     */
    void onGroupChatNameUpdated(ChatRoom chatRoom);

    /**
     * Callback informing that group participants were updated
     */
    void onGroupParticipantsUpdated();
}
