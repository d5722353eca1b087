package io.summa.lib.utils.mediaprovider;

/**
 * Receives the path of a photo taken or chosen. isTemporary is true when the file is a copy made
 * for this hand-over (in the cache folder), which the receiver may delete.
 */
public interface ImageProviderCallback {
    void onImageReady(String filepath, boolean isTemporary);
}
