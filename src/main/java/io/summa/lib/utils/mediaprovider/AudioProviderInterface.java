package io.summa.lib.utils.mediaprovider;

import android.content.Intent;

/**
 * Records a voice message and hands the recorded file to a callback.
 */
public interface AudioProviderInterface {
    void captureAudio(boolean start, AudioRecordCallback callback);

    void onAudioRecordResult(Intent data, AudioProviderCallback callback);
}
