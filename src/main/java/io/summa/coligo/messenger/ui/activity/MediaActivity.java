package io.summa.coligo.messenger.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.mediaprovider.VideoProviderHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Plays the video of a chat message, the file VideoProviderHelper.APP_VIDEO_STORAGE +
 * MESSAGE_TEXT_DATA + ".mp4", with the sender's first name and the time it was sent. A file that
 * cannot be played is reported by the VideoView's own dialog.
 */
public class MediaActivity extends AppCompatActivity {

    public static final String MESSAGE_SENDER_ID = "message_sender_id";
    public static final String MESSAGE_TEXT_DATA = "message_text_data";
    public static final String MESSAGE_TIMESTAMP = "message_timestamp";

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        int senderId = getIntent().getIntExtra(MESSAGE_SENDER_ID, 0);
        String fileId = getIntent().getStringExtra(MESSAGE_TEXT_DATA);
        long timestamp = getIntent().getLongExtra(MESSAGE_TIMESTAMP, 0);

        ((TextView) findViewById(R.id.tvMediaSender)).setText(senderName(senderId));
        ((TextView) findViewById(R.id.tvMediaTime)).setText(timestamp == 0 ? "" : dateFormat.format(new Date(timestamp)));

        VideoView videoView = (VideoView) findViewById(R.id.vvMedia);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(new File(VideoProviderHelper.APP_VIDEO_STORAGE, fileId + ".mp4").getAbsolutePath());
        videoView.start();
    }

    /**
     * Own messages are named from the personal data, others from the roster; an unknown sender
     * shows no name.
     */
    private String senderName(int senderId) {
        User user;
        if (LibService.getApiInstance().getPersonalManager().getPersonalData().getId() == senderId) {
            user = LibService.getApiInstance().getPersonalManager().getPersonalData();
        } else {
            user = LibService.getApiInstance().getRosterManager().getUserDataById(senderId);
        }
        return user == null ? "" : user.getFirstName();
    }
}
