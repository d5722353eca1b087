/*
 * Contract for starting a video capture and passing its result Intent to a VideoProviderCallback.
 */
package io.summa.lib.utils.mediaprovider;

import android.content.Intent;

public interface VideoProviderInterface {
    void captureVideo();

    void onCaptureVideoFromCameraResult(Intent data, VideoProviderCallback callback);
}
