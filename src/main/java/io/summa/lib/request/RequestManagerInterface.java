/*
 * Contract for a server connection. It can check, open and close the connection, send a named
 * method call whose result or error goes to a RequestListener, and subscribe to named server
 * events.
 */
package io.summa.lib.request;

import io.summa.lib.websocket.ServerNotificationListener;

public interface RequestManagerInterface {

    boolean checkConnectionToServer();

    void connectToServer();

    void disconnect();

    void sendMessage(String methodName, RequestListener requestListener, ParamsInterface params);

    void subscribeToNotifications(String eventName, ServerNotificationListener notificationListener);

    String getServerAddress();

}
