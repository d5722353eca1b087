package io.summa.lib.utils.mediaprovider;

/**
 * Receives the path of a finished voice recording.
 */
public interface AudioProviderCallback {
    void onAudioReady(String filepath);
}
