/*
 * Callbacks reporting that the API is ready, connecting or disconnected.
 */
package io.summa.lib.authentication;

public interface ApiReadyListener {
    void onApiReady();

    void onApiConnecting();

    void onApiDisconnected();
}
