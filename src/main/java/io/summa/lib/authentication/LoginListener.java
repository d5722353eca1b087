package io.summa.lib.authentication;

import io.summa.lib.helper.ApiError;

/**
 * Per-call result for logIn, separate from subscribed AuthenticationListener notifications.
 */
public interface LoginListener {
    /**
     * Called when end user has logged in successfully.
     */
    void onLogin();

    /**
     * Called when an error has occurred while attempting to log in.
     */
    void onError(ApiError apiError);
}
