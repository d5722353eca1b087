package io.summa.lib.presence;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.Presence;

/**
 * Provides all possible callbacks that could happened on 'set presence' request to the SDK API.
 */
public interface PresenceListener {
    /**
     * Called when a presence update was processed.
     * @param presence should contain fields that were changed. Not contained fields should remained unchanged.
     */
    public void onPresenceStatusUpdate(Presence presence);

    /**
     * Called after request was sent successfully to the SDK server.
     */
    public void onPresenceSet();

    /**
     * Called when SDK successfully received all info about presences of users.
     */
    public void onPresenceGet();

    /**
     * Called when request to set presence for library client user was executed with some type of 'error'.
     * @param error is a {@link ApiError} instance present what type of error occurs during process.
     */
    public void onPresenceError(ApiError error);
}
