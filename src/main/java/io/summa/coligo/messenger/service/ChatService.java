/*
 * Background service that turns incoming chat messages into notifications. It registers a group
 * chat listener and a push-message listener in onCreate and removes both in onDestroy, so
 * notifications come only while the service exists. Group chat messages always produce a
 * notification; push messages do so only when their type passes isSupportedMessageType. It is
 * started rather than bound, and asks to be restarted if the system kills it.
 */
package io.summa.coligo.messenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.summa.coligo.messenger.utils.notifications.NotificationHelper;
import io.summa.lib.groupchat.GroupChatListener;
import io.summa.lib.groupchat.GroupChatListenerAdapter;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.pushnotification.firebase.LibFirebaseMessagingService;

/**
 * A service that shows notifications for incoming group chat and push messages.
 */
public class ChatService extends Service {

    /**
     * Every group chat message produces a notification; there is no type filter on this path.
     */
    GroupChatListener mChatListener = new GroupChatListenerAdapter() {
        @Override
        public void onGroupMessageReceived(ChatMessage message) {
            new NotificationHelper()
                    .createMessageNotification(message)
                    .start();
        }
    };

    /**
     * Push messages also carry a chat name, which is passed into the notification together with
     * the message.
     */
    LibFirebaseMessagingService.ConfNotifListener mConfNotifListener = new LibFirebaseMessagingService.ConfNotifListener() {
        @Override
        public void onMessageReceived(ChatMessage message, String chatName) {
            if (isSupportedMessageType(message.getType())) {
                new NotificationHelper()
                        .createMessageNotification(message, chatName)
                        .start();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscriptions made here are removed in onDestroy with the same listener objects; without
        // the matching unsubscribe, the managers would keep calling into a destroyed service.
        LibService.getApiInstance().getGroupChatManager().subscribe(mChatListener);
        LibFirebaseMessagingService.subscribe(mConfNotifListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibService.getApiInstance().getGroupChatManager().unsubscribe(mChatListener);
        LibFirebaseMessagingService.unsubscribe(mConfNotifListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the incoming
        // intent is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    /**
     * True for exactly five types: text, image, video, audio and location. Other push message
     * types are dropped without a notification.
     */
    public boolean isSupportedMessageType(int type) {
        return type == ChatMessage.TEXT_MESSAGE
                || type == ChatMessage.IMAGE_MESSAGE
                || type == ChatMessage.VIDEO_MESSAGE
                || type == ChatMessage.AUDIO_MESSAGE
                || type == ChatMessage.LOCATION_MESSAGE;
    }
}
