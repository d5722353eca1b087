/*
 * Receives Firebase data messages and turns conference chat messages into ChatMessage objects for
 * registered listeners. onMessageReceived wraps the data map in FCMPayload and returns early when
 * the type or sub_type key is absent. It handles only type "conf" with sub_type "c_msg", and
 * ignores every other combination. ConfMessage parses the JSON under the payload key into
 * conference type, id and text, while the sender uid and display name come straight from the map.
 * Listeners live in a static copy-on-write list that every instance shares.
 */
package io.summa.lib.pushnotification.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.summa.lib.model.realm.ChatMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LibFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = LibFirebaseMessagingService.class.getSimpleName();
    /**
     * Shared by all instances, and safe to modify while notifySubscribers iterates over it.
     */
    public static List<ConfNotifListener> mListeners = new CopyOnWriteArrayList<>();

    public interface ConfNotifListener {
        void onMessageReceived(ChatMessage msg, String displayName);
    }

    public class Types {
        public static final String CONF = "conf";
    }

    public class SubTypes {
        public static final String C_MSG = "c_msg";
    }

    public class FCMPayload {
        public static final String TYPE = "type";
        public static final String SUB_TYPE = "sub_type";
        public static final String SENDER_UID = "sender_uid";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PAYLOAD = "payload";

        private Map<String, String> data;

        /**
         * Keeps the given map as it is, so each getter returns null for an absent key.
         */
        FCMPayload(Map<String, String> dataPayload) {
            data = dataPayload;
        }

        String getType() {
            return data.get(FCMPayload.TYPE);
        }

        String getSubType() {
            return data.get(FCMPayload.SUB_TYPE);
        }

        String getSenderUid() {
            return data.get(FCMPayload.SENDER_UID);
        }

        String getDisplayName() {
            return data.get(FCMPayload.DISPLAY_NAME);
        }

        ConfMessage getConfMessage() {
             return new ConfMessage(data.get(FCMPayload.PAYLOAD));
        }
    }

    public class ConfMessage {
        public static final String CONF_TYPE = "conf_type";
        public static final String CONF_ID = "conf_id";
        public static final String TEXT = "text";

        private int confType;
        private int confId;
        private String text;

        /**
         * If the JSON is malformed or a key is missing, the exception is only printed. Fields keep
         * whatever was parsed before the failure and otherwise stay 0 or null; for example, a
         * payload without text still keeps its parsed type and id.
         */
        ConfMessage(String payload) {
            try {
                JSONObject reader = new JSONObject(payload);
                this.confType = reader.getInt(ConfMessage.CONF_TYPE);
                this.confId = reader.getInt(ConfMessage.CONF_ID);
                this.text = reader.getString(ConfMessage.TEXT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getConfType() {
            return confType;
        }

        public void setConfType(int confType) {
            this.confType = confType;
        }

        public int getConfId() {
            return confId;
        }

        public void setConfId(int confId) {
            this.confId = confId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        FCMPayload payload = new FCMPayload(remoteMessage.getData());

        // Both keys must be present, because switching on a null string throws a
        // NullPointerException.
        if (payload.getType() == null || payload.getSubType() == null) {
            return;
        }
        switch (payload.getType()) {
            case Types.CONF:
                switch (payload.getSubType()) {
                    case SubTypes.C_MSG:
                        ConfMessage msg = payload.getConfMessage();

                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setRoomId(msg.getConfId());
                        // parseInt throws NumberFormatException when sender_uid is absent or not
                        // numeric, and then the message never reaches listeners.
                        chatMessage.setSenderId(Integer.parseInt(payload.getSenderUid()));
                        chatMessage.setType(msg.getConfType());
                        chatMessage.setTextData(msg.getText());

                        // Delivery is synchronous, on the thread running onMessageReceived, in
                        // subscription order.
                        notifySubscribers(chatMessage, payload.getDisplayName());
                }
        }
    }

    public static void notifySubscribers(ChatMessage msg, String displayName) {
        for (final ConfNotifListener listener: mListeners) {
            listener.onMessageReceived(msg, displayName);
        }
    }

    public static void unsubscribe(ConfNotifListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Removing first keeps each listener in the list at most once, so repeated subscribe calls do
     * not cause duplicate deliveries.
     */
    public static void subscribe(ConfNotifListener listener) {
        mListeners.remove(listener);
        mListeners.add(listener);
    }
}
