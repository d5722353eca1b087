/*
 * Builds and posts a notification for an incoming chat message, and cancels posted notifications.
 * createMessageNotification fills the builder with sender, text and a tap intent that opens the
 * chat room, then start() posts it. The builder is set to null instead when the sender cannot be
 * named or the message belongs to the room currently open, and start() then shows nothing. The
 * open room id is a static value shared by every instance, set through setCurrentRoomId. stop and
 * cancelAll are static and act on already posted notifications.
 */
package io.summa.coligo.messenger.utils.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;

import io.summa.coligo.messenger.LibAppApplication;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.lib.SettingsManager;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.User;

/**
 * Notification manager. Creates and manages notificatoin messages.
 *
 */
public class NotificationHelper {

    /**
     * Notification Id.
     */
    public static class NotificationId {

        /**
         * Every chat notification is posted under this one id, so a newer message replaces the
         * notification of the older one instead of stacking.
         */
        public static final int NOTIFICATION_CHAT = 1;

        /**
         * Differs from the chat id, so stop() with one of them leaves a notification posted under
         * the other in place.
         */
        public static final int NOTIFICATION_CALL = 2;
    }

    /**
     * Notification building helper.
     */
    private NotificationCompat.Builder mBuilder = null;

    /**
     * ID of the notification.
     */
    private int mNotificationId;

    /**
     * Currently opened chat room; no notifications are shown for it.
     */
    private static int mCurrentRoomId = 0;

    /**
     * Class constructor.
     *
     */
    public NotificationHelper() {
        // Created once per helper. The create methods may replace it with null, which start()
        // reads as nothing to show.
        mBuilder = new NotificationCompat.Builder(LibAppApplication.getAppContext());
    }

    /**
     * Sets notification for chat message.
     *
     * @param messageObj Message which represents by notification
     * @return this NotificationHelper
     */
    public NotificationHelper createMessageNotification(ChatMessage messageObj) {
        // A null sender name means the title comes from the roster entry of the message's sender.
        return createMessageNotification(messageObj, null);
    }

    /**
     * Sets notification for chat message.
     *
     * @param messageObj Message which represents by notification
     * @param senderName Name of the message sender
     * @return this NotificationHelper
     */
    public NotificationHelper createMessageNotification(ChatMessage messageObj, String senderName) {
        // The room id extra tells ChatActivity which conversation to open when the notification is
        // tapped.
        Intent resultIntent = new Intent(LibAppApplication.getAppContext(), ChatActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra(ChatActivity.CHAT_ROOM_ID, messageObj.getRoomId());

        // addParentStack builds the back stack declared as ChatActivity's parent, so Back from the
        // opened chat leads into the app. FLAG_CANCEL_CURRENT replaces any earlier pending intent
        // with request code 0, so the extras carry the newest room id.
        PendingIntent mPendingIntent = TaskStackBuilder.create(LibAppApplication.getAppContext())
                .addParentStack(ChatActivity.class)
                .addNextIntent(resultIntent)
                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        User mCorrespondent = LibService.getApiInstance().getRosterManager().getUserDataById(messageObj.getSenderId());
        // The notification is dropped only when no usable name exists: the roster has no entry or
        // marks the user unknown, and no sender name was passed. This also guarantees
        // mCorrespondent is non-null wherever its name is used below.
        if ((mCorrespondent == null || User.UNKNOWN_USER.equals(mCorrespondent.getFirstName())) && senderName == null) {
            mBuilder = null;
        } else {
            // Messages for the open room are not notified. The stored id starts at 0, so before
            // setCurrentRoomId is called only room 0 is suppressed.
            if (messageObj.getRoomId() != mCurrentRoomId) {
                // The fresh Notification serves only to collect the DEFAULT_* bit flags that are
                // handed to setDefaults below.
                Notification notificationDefaults = new Notification();

                if (SettingsManager.isSoundEnabled()) {
                    notificationDefaults.defaults |= Notification.DEFAULT_SOUND;
                    // Applied only when sound is on. {1000, 1000} waits one second and then
                    // vibrates for one second. With vibration off, the all-zero pattern gives no
                    // vibration.
                    long mVibrate[] = SettingsManager.isVibrationEnabled()
                            ? new long[]{1000, 1000}
                    : new long[]{0, 0, 0};
                    mBuilder.setVibrate(mVibrate);
                }

                if (SettingsManager.isVibrationEnabled()) {
                    notificationDefaults.defaults |= Notification.DEFAULT_VIBRATE;
                }

                // Text messages show their own text. Image, audio, video and location messages
                // show a localized placeholder instead. Any other type keeps getTextData.
                String mContent = messageObj.getTextData();
                switch (messageObj.getType()) {
                    case ChatMessage.IMAGE_MESSAGE:
                        mContent = LibAppApplication.getAppContext().getString(R.string.image_message);
                        break;
                    case ChatMessage.AUDIO_MESSAGE:
                        mContent = LibAppApplication.getAppContext().getString(R.string.audio_message);
                        break;
                    case ChatMessage.VIDEO_MESSAGE:
                        mContent = LibAppApplication.getAppContext().getString(R.string.video_message);
                        break;
                    case ChatMessage.LOCATION_MESSAGE:
                        mContent = LibAppApplication.getAppContext().getString(R.string.location_message);
                        break;

                }
                // Auto-cancel removes the notification once it is tapped. The title uses the
                // passed sender name first and otherwise the roster first name.
                mBuilder.setAutoCancel(true)
                        .setDefaults(notificationDefaults.defaults)
                        .setContentTitle(senderName == null ? mCorrespondent.getFirstName() : senderName)
                        .setContentText(mContent)
                        .setContentIntent(mPendingIntent)
                        .setSmallIcon(R.drawable.coligo_logo_white);

                mNotificationId = NotificationId.NOTIFICATION_CHAT;
            } else {
                mBuilder = null;
            }
        }

        return this;
    }

    /**
     * Shows the built notification, if any.
     *
     */
    public void start() {
        if (mBuilder != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager) LibAppApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting again under the same id updates the existing notification in place.
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * Sets the currently opened chat room id.
     *
     * @param currentRoomId Current chat room id.
     */
    public static void setCurrentRoomId(int currentRoomId) {
        // Static, so the value is shared by every helper. createMessageNotification compares each
        // message's room id against it.
        mCurrentRoomId = currentRoomId;
    }

    /**
     * Stops notification with specified id.
     *
     * @param notificationId ID of the notification which needs to stop
     */
    public static void stop(int notificationId) {
        NotificationManager mNotificationManager =
                (NotificationManager) LibAppApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only this app's notification posted under the given id, for example
        // NotificationId.NOTIFICATION_CHAT.
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Stops all notification.
     *
     */
    public static void cancelAll() {
        NotificationManager mNotificationManager =
                (NotificationManager) LibAppApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, whatever its id.
        mNotificationManager.cancelAll();
    }
}
