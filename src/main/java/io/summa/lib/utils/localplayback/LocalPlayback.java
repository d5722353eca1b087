package io.summa.lib.utils.localplayback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.summa.lib.utils.mediaprovider.AudioProviderHelper;

import java.io.File;
import java.io.IOException;

/**
 * Plays one stored audio message at a time with MediaPlayer. Calls are made on the main thread,
 * and the callback is called there too.
 */
public class LocalPlayback {
    @SuppressWarnings("unused")
    private static final String TAG = LocalPlayback.class.getSimpleName();

    /**
     * While a file plays, its position is reported this often (ms).
     */
    private static final int PROGRESS_INTERVAL = 200;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mMediaPlayer;
    private String mFileId;
    private LocalPlaybackCallback mCallback;

    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mCallback.onSeekProgress(mMediaPlayer.getCurrentPosition());
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public LocalPlayback(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Toggles the file AudioProviderHelper.APP_AUDIO_STORAGE + fileId + ".m4a": if it is the one
     * playing, it stops. Otherwise the one playing (if any) stops, its callback told STATE_STOPPED,
     * and this one starts: onPlaybackReady(duration), STATE_PLAYING, then onSeekProgress
     * periodically and, at the end, onCompletion and STATE_STOPPED.
     */
    public void handlePlayback(String fileId, LocalPlaybackCallback callback) {
        if (mMediaPlayer != null && fileId.equals(mFileId)) {
            stop(false);
            return;
        }
        stop(false);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            callback.permissionsUnavailable();
            return;
        }
        File file = new File(AudioProviderHelper.APP_AUDIO_STORAGE, fileId + ".m4a");
        if (!file.exists()) {
            callback.onError("File not found: " + file.getAbsolutePath());
            return;
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            player.release();
            callback.onError(e.toString());
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop(true);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                LocalPlaybackCallback failed = mCallback;
                stop(false);
                if (failed != null) {
                    failed.onError("MediaPlayer error " + what + ", " + extra);
                }
                // Handled: no onCompletion follows.
                return true;
            }
        });

        mMediaPlayer = player;
        mFileId = fileId;
        mCallback = callback;
        callback.onPlaybackReady(player.getDuration());
        player.start();
        callback.onPlaybackStateChanged(PlaybackStateCompat.STATE_PLAYING);
        mHandler.post(mProgressUpdate);
    }

    /**
     * Stops and releases the file playing, if any, and tells its callback STATE_STOPPED, so its
     * message no longer shows as playing. completed is true when the file played to its end; the
     * callback then gets onCompletion first.
     */
    public void stop(boolean completed) {
        mHandler.removeCallbacks(mProgressUpdate);
        if (mMediaPlayer == null) {
            return;
        }
        LocalPlaybackCallback callback = mCallback;
        mMediaPlayer.release();
        mMediaPlayer = null;
        mFileId = null;
        mCallback = null;
        if (completed) {
            callback.onCompletion();
        }
        callback.onPlaybackStateChanged(PlaybackStateCompat.STATE_STOPPED);
    }
}
