package io.summa.lib.connection;

import io.summa.lib.helper.SubscriberInterface;

/**
 * Used by the application to subscribe to network connectivity events.
 */
public interface ConnectionManagerInterface extends SubscriberInterface<ConnectionListener> {
    /**
     * Used to check if a valid network connection exists.
     *
     * @return boolean indicating whether an internet connection can be established
     */
    boolean isOnline();

}
