/*
 * Callback invoked with a variable-length list of untyped values when a server notification
 * arrives.
 */
package io.summa.lib.websocket;

public interface ServerNotificationListener {
    void notificationReceived(Object... data);
}
