package io.summa.lib.utils.mediaprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import io.summa.lib.helper.ApiError;

import java.io.File;
import java.io.IOException;

public class AudioProviderHelper implements AudioProviderInterface {
    private static final String TAG = AudioProviderHelper.class.getSimpleName();

    /**
     * Evaluated once, when the class loads. The trailing slash lets a file name be appended
     * directly.
     */
    public static final String APP_AUDIO_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sample Chat/audio/";
    public static final String FILE_NAME = "temp";
    /**
     * Every recording goes to this one file; the sender renames it to the uploaded file's id.
     */
    private static final String RECORDING = APP_AUDIO_STORAGE + FILE_NAME + ".m4a";

    private MediaRecorder mRecorder;

    /**
     * Only an Activity is accepted, like the other providers. The permissions are checked by the
     * caller before recording starts.
     */
    public AudioProviderHelper(Context context) {
        if (!(context instanceof Activity)) {
            throw new ClassCastException("Context needs to be an activity context.");
        }
    }

    /**
     * start true records into the fixed file (MPEG-4, AAC) and calls onStart once the recorder
     * runs. start false stops it and calls onStop; with nothing recording it just calls onStop, so
     * it can be called any number of times. A recording the recorder cannot finish (too short)
     * is deleted and reported as AUDIO_CREATE_FAILED.
     */
    @Override
    public void captureAudio(boolean start, AudioRecordCallback callback) {
        if (start) {
            startRecording(callback);
        } else {
            stopRecording(callback);
        }
    }

    /**
     * Without data the recording is the fixed file; a result Intent names its file by its data
     * Uri.
     */
    @Override
    public void onAudioRecordResult(Intent data, AudioProviderCallback callback) {
        if (data != null && data.getData() != null) {
            callback.onAudioReady(data.getData().getPath());
        } else {
            callback.onAudioReady(RECORDING);
        }
    }

    private void startRecording(AudioRecordCallback callback) {
        releaseRecorder();
        new File(APP_AUDIO_STORAGE).mkdirs();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(RECORDING);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording: ", e);
            releaseRecorder();
            callback.onError(ApiError.AUDIO_CREATE_FAILED);
            return;
        }
        callback.onStart();
    }

    private void stopRecording(AudioRecordCallback callback) {
        if (mRecorder == null) {
            callback.onStop();
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was recorded yet; the file is then unusable.
            Log.e(TAG, "stopRecording: ", e);
            releaseRecorder();
            new File(RECORDING).delete();
            callback.onError(ApiError.AUDIO_CREATE_FAILED);
            return;
        }
        releaseRecorder();
        callback.onStop();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
