/*
 * Receives a variable number of listener objects when a manager notification is delivered.
 */
package io.summa.lib.helper;

public interface ManagerNotificationListener {
    void notificationReceived(Object... listeners);
}
