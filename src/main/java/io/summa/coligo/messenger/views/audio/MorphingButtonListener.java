package io.summa.coligo.messenger.views.audio;

/**
 * Interface that handles start, stop, abort events from the {@link io.summa.coligo.messenger.views.MorphingButton}.
 * It also handles permission events.
 *
 */

public interface MorphingButtonListener {
    /**
     * Called when audio messages recording started.
     */
    void startRecording();

    /**
     * Handle end of the recording events.
     *
     * @param isRemoving Whether is audio messages recording aborted
     */
    void endRecording(boolean isRemoving);

    /**
     * Called when permissions unavailable.
     */
    void permissionsUnavailable();

    /**
     * Called when text message should be sent.
     */
    void sendMessage();

}
