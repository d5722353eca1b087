package io.summa.lib.presence;

import io.summa.lib.helper.ApiError;

/**
 * Provide callback to SDK client about result of a set presence request.
 */
public interface SetPresenceListener{
    /**
     * Method that is called when processing of informing user about current presence status is called without issues.
     */
    public void onPresenceSet();

    /**
     * Method that is called when an error occurs during informing user about current presence status.
     * @param error is a {@link ApiError} instance that contains type of error value.
     */
    public void onError(ApiError error);
}
