/*
 * Declares one operation that submits a push token and reports through SetTokenListener.
 */
package io.summa.lib.pushnotification;

public interface PushNotificationManagerInterface {
    public void setToken(SetTokenListener callback, String token);
}
