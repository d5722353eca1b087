/*
 * Empty implementations of every AuthenticationListener callback, so a subclass overrides only the
 * events it handles. An ApiError passed to onError is ignored unless overridden.
 */
package io.summa.lib.authentication;

import io.summa.lib.helper.ApiError;

public class AuthenticationListenerAdapter implements AuthenticationListener {
    @Override
    public void onLoginInProgress() {
    }

    @Override
    public void onSuccessfulLogin() {
    }

    @Override
    public void onError(ApiError apiError) {
    }

    @Override
    public void onLogout() {
    }
}
