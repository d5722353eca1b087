/*
 * Receives the resulting ChatMessage on success, or an ApiError on failure.
 */
package io.summa.lib.chat;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;

public interface SetChatNotificationCallback {
    void onSuccess(ChatMessage chatNotification);
    void onError(ApiError error);
}
