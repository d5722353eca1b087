/*
 * No-op implementations of all three ApiReadyListener callbacks, so a subclass overrides only
 * those it needs.
 */
package io.summa.lib.authentication;

public class ApiReadyListenerAdapter implements ApiReadyListener {
    @Override
    public void onApiReady() {
    }

    @Override
    public void onApiConnecting() {
    }

    @Override
    public void onApiDisconnected() {
    }
}
