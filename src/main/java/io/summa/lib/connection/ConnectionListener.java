package io.summa.lib.connection;

/**
 * Receives notifications about network connectivity status change.
 */
public interface ConnectionListener {
    /**
     * Invoked after an update has occurred (e.g. changed connectivity status)
     */
    void onConnectionUpdate();
}
