/*
 * Plays the bundled message-sent sound only when the ringer is in normal mode; silent and vibrate
 * modes match no case, so nothing plays. Each call creates a new MediaPlayer that loads the raw
 * resource asynchronously, starts once prepared, and resets and releases itself on completion, so
 * the caller holds no reference to it.
 */
package io.summa.lib.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import io.summa.lib.R;

import java.io.IOException;

public class SoundHelper {
    
    public static void playSendSound(final Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer mediaPlayer;

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                try {

                    mediaPlayer = new MediaPlayer();

                    // API 21 and later play on the notification stream; older versions use the
                    // music stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Set the stream
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.messagesent));

                    // Clear memory after playing the file
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });

                    mediaPlayer.prepareAsync();
                    // When file is ready play the sound
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                } catch (IOException e) {
                    // An IOException from setDataSource is printed, and the sound is skipped.
                    e.printStackTrace();
                }
        }
    }
}
