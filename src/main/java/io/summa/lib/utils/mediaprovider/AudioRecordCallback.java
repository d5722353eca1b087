package io.summa.lib.utils.mediaprovider;

import io.summa.lib.helper.ApiError;

/**
 * Follows a voice recording: onStart once the recorder runs, onStop once it has stopped (also when
 * nothing was recording), onError when a recording could not be made.
 */
public interface AudioRecordCallback {
    void onStart();

    void onStop();

    void onError(ApiError error);
}
