package io.summa.lib.utils.mediaprovider;

import android.content.Intent;

/**
 * Takes a photo with the camera or chooses one from the gallery, and hands the result to a
 * callback.
 */
public interface ImageProviderInterface {
    void capturePhoto();

    void choosePhoto();

    void onCapturePhotoFromCameraResult(boolean compress, ImageProviderCallback callback);

    void onChoosePhotoFromGalleryResult(Intent data, boolean compress, ImageProviderCallback callback);
}
