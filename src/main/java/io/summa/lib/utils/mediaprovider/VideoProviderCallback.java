/*
 * Reports a finished video capture by file path, or an error.
 */
package io.summa.lib.utils.mediaprovider;

public interface VideoProviderCallback {
    void onVideoReady(String filepath, boolean isNew);
    void onError();
}
