package io.summa.lib.authentication;

import io.summa.lib.helper.ApiError;

/**
 * Implemented by a client of the API. Registered as a callback on
 * {@link AuthenticationManagerInterface} for authentication-related
 * notifications.
 */
public interface AuthenticationListener {
    /**
     * Called when end user login is in progress.
     */
    void onLoginInProgress();

    /**
     * Called when end user has logged in successfully.
     */
    void onSuccessfulLogin();

    /**
     * Called when an error has occurred.
     */
    void onError(ApiError apiError);

    /**
     * Called when end user has logged out.
     */
    void onLogout();
}
