package io.summa.lib.utils.localplayback;

/**
 * Follows the playback of one audio file. Times are in milliseconds; state is one of
 * PlaybackStateCompat.STATE_PLAYING, STATE_PAUSED and STATE_STOPPED. Every call arrives on the
 * main thread.
 */
public interface LocalPlaybackCallback {
    void onPlaybackReady(int durationMs);

    void onCompletion();

    void onPlaybackStateChanged(int state);

    void onSeekProgress(int positionMs);

    void onError(String error);

    void permissionsUnavailable();
}
