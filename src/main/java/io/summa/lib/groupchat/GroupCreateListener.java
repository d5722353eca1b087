/*
 * Callbacks for one group-creation request: an error, or the created chat room.
 */
package io.summa.lib.groupchat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;

public interface GroupCreateListener {

    void onError(ApiError error);

    void onGroupChatCreated(ChatRoom chatRoom);
}
