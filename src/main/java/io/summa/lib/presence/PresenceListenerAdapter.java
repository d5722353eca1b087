package io.summa.lib.presence;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.Presence;

/**
 * Gives every PresenceListener method an empty body, so subscribers override only the callbacks
 * they need. Any callback left unoverridden, onPresenceError included, is dropped without effect.
 */
public class PresenceListenerAdapter implements PresenceListener {
    /**
     * Called when a presence update was processed.
     *
     * @param presence should contain fields that were changed. Not contained fields should remained unchanged.
     */
    @Override
    public void onPresenceStatusUpdate(Presence presence) {

    }

    /**
     * Called after request was sent successfully to the SDK server.
     */
    @Override
    public void onPresenceSet() {

    }

    /**
     * Called when SDK successfully received all info about presences of users.
     */
    @Override
    public void onPresenceGet() {

    }

    /**
     * Called when request to set presence for library client user was executed with some type of 'error'.
     *
     * @param error is a {@link ApiError} instance present what type of error occurs during process.
     */
    @Override
    public void onPresenceError(ApiError error) {

    }
}
