/*
 * Covers photos, voice messages, videos and locations sent and received in Alice's chat with
 * Bruno, checking both what Bruno's Peer client gets and what Alice's chat rows show. An outgoing
 * attachment goes through attach, which picks an option from the chat's dialog, and then
 * answerPermissions, which drives the Dexter permission activity the app starts; only after that
 * does the camera, gallery or capture intent show up. The test then writes the file a device would
 * have made to the path from the matching provider helper and feeds the activity result back.
 * Incoming media are uploaded by Bruno and sent with conf2SendMessage, using type 2 for images, 3
 * for voice, 4 for video and 5 for locations, with a file id or coordinates as data.
 */
package io.summa.coligo.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.karumi.dexter.DexterActivity;

import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.ui.activity.MediaActivity;
import io.summa.lib.utils.mediaprovider.AudioProviderHelper;
import io.summa.lib.utils.mediaprovider.ImageProviderHelper;
import io.summa.lib.utils.mediaprovider.VideoProviderHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Media in a chat: photos, voice messages, videos and locations, sent and received. The camera,
 * the microphone and the gallery are the host's: a test supplies the file the device would have
 * made, through the intents and paths the app uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MediaTest {

    /**
     * JUnit builds a new rule for each test.
     */
    @Rule
    public TestApp app = new TestApp();

    /**
     * Lets the app's permission check run, and answers the system's permission dialog, if one
     * shows (none does when all were granted before), as a person would.
     */
    static void answerPermissions(boolean grant) throws Exception {
        // The app asks for permissions through Dexter, which starts its own activity; the test
        // waits for that start, pops it from the queue and builds the activity itself.
        TestApp.waitFor("the permission dialog", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through creation, so its permission request, if any, is
        // recorded on the shadow.
        Activity dialog = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        if (request == null) {
            TestApp.idle();
            return;
        }
        // One result per requested permission, all granted or all denied; for example two
        // requested permissions give an array of two equal values.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the shadow application as well makes later permission checks see them as
        // held; a refusal is not recorded there.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivers the answers to Dexter's activity as the system would after its dialog, and idle
        // lets the app's callback run.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestApp.idle();
    }

    /**
     * Picks one of the attachment options of the chat (take photo, choose from library, record
     * video).
     */
    static void attach(Activity chat, int option) {
        // The image button opens an AlertDialog list; these tests use index 0 to take a photo, 1
        // to choose from the library and 2 to record a video.
        chat.findViewById(R.id.chat_image_send_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // The click goes to the row view at that index, with the same number as both position and
        // id.
        options.performItemClick(options.getChildAt(option), option, option);
        TestApp.idle();
    }

    static byte[] picture(int color) {
        // A 40x30 bitmap filled with one colour and encoded as JPEG at quality 90, so each colour
        // gives its own picture bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void write(File file, byte[] content) throws Exception {
        // Parent folders are created first, since the app's storage folders may not exist yet in a
        // new test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    @Test
    public void aPhotoFromTheCameraAndOneFromTheGalleryReachTheOtherClient() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");

            attach(chat, 0);
            answerPermissions(true);
            // The camera intent is only started after the permission answer, and it must carry
            // EXTRA_OUTPUT, the place the photo is to be written.
            ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            // The camera writes its photo where the app told it to.
            write(new File(ImageProviderHelper.APP_IMAGE_STORAGE, "temp.jpg"), picture(Color.RED));
            // RESULT_OK comes with no data intent: the app has to read the photo from temp.jpg
            // rather than from the result.
            shadowOf(chat).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
            // Index 2 of the event's params holds the message; msg_data is the uploaded file id as
            // a string, which Bruno can then download.
            JSONObject photo = bruno.await("onConf2Message").getJSONObject(2);
            assertEquals(2, photo.getInt("msg_type"));
            assertTrue(bruno.download(Integer.parseInt(photo.getString("msg_data"))).length > 0);

            attach(chat, 1);
            answerPermissions(true);
            ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
            File chosen = new File(chat.getFilesDir(), "holiday.jpg");
            write(chosen, picture(Color.BLUE));
            // The gallery answers with the chosen file's Uri as the data, unlike the camera.
            shadowOf(chat).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
            JSONObject second = bruno.await("onConf2Message").getJSONObject(2);
            assertEquals(2, second.getInt("msg_type"));
            // Five rows: the three the chat opens with plus the two photos.
            TestApp.waitFor("both photos shown", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 5);
        }
    }

    @Test
    public void aGalleryFileThatIsNoPictureSendsNothing() throws Exception {
        ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
        // Bytes that don't decode as an image: after the result and a pause, the row count must be
        // unchanged, so nothing is shown or sent.
        int shown = ChatTest.messages(chat).getAdapter().getItemCount();
        attach(chat, 1);
        answerPermissions(true);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        File chosen = new File(chat.getFilesDir(), "broken.jpg");
        write(chosen, "not a picture".getBytes());
        shadowOf(chat).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        TestApp.settle(500);
        assertEquals(shown, ChatTest.messages(chat).getAdapter().getItemCount());
    }

    @Test
    public void aReceivedImageDownloadsOnTapAndOpensInAViewer() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            byte[] sent = picture(Color.GREEN);
            // upload returns the server's file id, and the message data is that id as a string.
            int file = bruno.upload(sent, "image/png");
            bruno.call("conf2SendMessage", 100, 2, String.valueOf(file));
            // Row index 3 is the new message, after the three rows the chat opens with.
            TestApp.waitFor("the image row", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 4);
            // Without a network the download fails, and the row offers it again.
            ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // A null active network makes the app see no connection; the original info is kept so
            // it can be restored afterwards.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ChatTest.messages(chat).getLayoutManager().findViewByPosition(3).findViewById(R.id.ivMediaError).performClick();
            answerPermissions(true);
            TestApp.settle(300);
            ImageView offered = (ImageView) ChatTest.messages(chat).getLayoutManager().findViewByPosition(3).findViewById(R.id.ivMediaError);
            assertEquals(View.VISIBLE, offered.getVisibility());
            // The failed download leaves the row showing the download icon again, so it can be
            // retried.
            assertEquals(R.drawable.ic_file_download_white_24dp, shadowOf(offered.getDrawable()).getCreatedFromResId());
            shadowOf(connectivity).setActiveNetworkInfo(network);

            offered.performClick();
            answerPermissions(true);
            // The download is saved in the app's image folder as the file id with .png; a file id
            // of 42, say, gives 42.png.
            File downloaded = new File(ImageProviderHelper.APP_IMAGE_STORAGE, file + ".png");
            // Waits for the full length as well as existence, so the byte comparison below sees
            // the whole file.
            TestApp.waitFor("the download", () -> downloaded.exists() && downloaded.length() == sent.length);
            assertArrayEquals(sent, Files.readAllBytes(downloaded.toPath()));
            TestApp.waitFor("the picture shown", () -> ChatTest.messages(chat).getLayoutManager().findViewByPosition(3)
                    .findViewById(R.id.ivMedia).getVisibility() == View.VISIBLE);

            ChatTest.messages(chat).getLayoutManager().findViewByPosition(3).findViewById(R.id.ivMedia).performClick();
            answerPermissions(true);
            Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("image/*", viewer.getType());
            assertEquals(downloaded.getAbsolutePath(), viewer.getData().getPath());

            // A file the server doesn't have is no download: no file, and the row offers it again.
            bruno.call("conf2SendMessage", 100, 2, "9999");
            // Id 9999 is one the server doesn't have, so the download fails after the tap.
            TestApp.waitFor("the second image row", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 5);
            ChatTest.messages(chat).getLayoutManager().findViewByPosition(4).findViewById(R.id.ivMediaError).performClick();
            answerPermissions(true);
            // A failed download has no event to wait for, so the test pauses for a fixed time;
            // afterwards no 9999.png may exist and the download icon must show again.
            TestApp.settle(1000);
            assertFalse(new File(ImageProviderHelper.APP_IMAGE_STORAGE, "9999.png").exists());
            ImageView again = (ImageView) ChatTest.messages(chat).getLayoutManager().findViewByPosition(4).findViewById(R.id.ivMediaError);
            assertEquals(View.VISIBLE, again.getVisibility());
            assertEquals(R.drawable.ic_file_download_white_24dp, shadowOf(again.getDrawable()).getCreatedFromResId());
        }
    }

    static void touch(View button, int action, float x) {
        // One MotionEvent at x and y 1 with down time 0 and event time now; idle lets the app's
        // touch handling run before the caller goes on.
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1, 0));
        TestApp.idle();
    }

    /**
     * Holds the send button for over a second, as the microphone records into the app's file.
     */
    static void record(Activity chat, byte[] sound) throws Exception {
        // The recorder's own output isn't used: the test presses send, waits, then writes the
        // bytes the microphone would have left at temp.m4a.
        View button = chat.findViewById(R.id.mbSend);
        touch(button, MotionEvent.ACTION_DOWN, 1);
        TextView time = (TextView) chat.findViewById(R.id.tvRecordingTime);
        // The timer starts at 00:00, so any other text means the recording has run for at least a
        // second.
        TestApp.waitFor("a second recorded", () -> !"00:00".equals(time.getText().toString()));
        write(new File(AudioProviderHelper.APP_AUDIO_STORAGE, "temp.m4a"), sound);
    }

    @Test
    public void aVoiceMessageIsRecordedWhileHeldAndSentOnRelease() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            View button = chat.findViewById(R.id.mbSend);
            // This first press only leads to the permission request; record presses again once the
            // permissions are held.
            touch(button, MotionEvent.ACTION_DOWN, 1);
            answerPermissions(true);

            // Without a network the upload fails, and the message's row goes.
            int rows = ChatTest.messages(chat).getAdapter().getItemCount();
            // With no network at release the upload fails and the message's row is removed, so the
            // count is back to rows.
            record(chat, "not sent".getBytes());
            ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            touch(button, MotionEvent.ACTION_UP, 1);
            TestApp.settle(300);
            assertEquals(rows, ChatTest.messages(chat).getAdapter().getItemCount());
            shadowOf(connectivity).setActiveNetworkInfo(network);

            // With the network back, the same steps must send the message.
            byte[] sound = "a short recording".getBytes();
            record(chat, sound);
            touch(button, MotionEvent.ACTION_UP, 1);
            JSONObject voice = bruno.await("onConf2Message").getJSONObject(2);
            // Type 3; the download must give back the exact recorded bytes, and the app keeps a
            // copy named after the file id with .m4a.
            assertEquals(3, voice.getInt("msg_type"));
            int file = Integer.parseInt(voice.getString("msg_data"));
            assertArrayEquals(sound, bruno.download(file));
            assertTrue(new File(AudioProviderHelper.APP_AUDIO_STORAGE, file + ".m4a").exists());
        }
    }

    @Test
    public void slidingAwayDropsTheRecording() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            // Permissions are granted up front, so record's press starts recording at once without
            // a Dexter activity to answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int rows = ChatTest.messages(chat).getAdapter().getItemCount();
            View button = chat.findViewById(R.id.mbSend);
            record(chat, "dropped".getBytes());
            // A move far to the left (x -5000) counts as sliding away: the app drops the recording
            // and says so in a toast.
            touch(button, MotionEvent.ACTION_MOVE, -5000);
            assertEquals("Audio deleted.", TestApp.toast());
            touch(button, MotionEvent.ACTION_UP, -5000);
            // Bruno must get no message within 1000 ms, and no row may be added.
            bruno.assertNone("onConf2Message", 1000);
            assertEquals(rows, ChatTest.messages(chat).getAdapter().getItemCount());
        }
    }

    @Test
    public void aReceivedVoiceMessagePlaysWithItsProgressAndStops() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            // The uploaded bytes are plain text; the row shows a download icon until the file is
            // fetched.
            int file = bruno.upload("three seconds of talk".getBytes(), "audio/basic");
            bruno.call("conf2SendMessage", 100, 3, String.valueOf(file));
            TestApp.waitFor("the voice message", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 4);
            ImageView control = (ImageView) ChatTest.messages(chat).getLayoutManager().findViewByPosition(3).findViewById(R.id.ivAudio);
            assertEquals(R.drawable.ic_file_download_24dp, shadowOf(control.getDrawable()).getCreatedFromResId());
            control.performClick();
            answerPermissions(true);
            File downloaded = new File(AudioProviderHelper.APP_AUDIO_STORAGE, file + ".m4a");
            // The play icon appears once the download has finished.
            TestApp.waitFor("the play button", () -> shadowOf(((ImageView) ChatTest.messages(chat).getLayoutManager()
                    .findViewByPosition(3).findViewById(R.id.ivAudio)).getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_24dp);

            // The host's media player knows the file: three seconds long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
            // READ_EXTERNAL_STORAGE is granted directly, so the play tap goes straight to playback
            // with no permission activity.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            View row = ChatTest.messages(chat).getLayoutManager().findViewByPosition(3);
            row.findViewById(R.id.ivAudio).performClick();
            // After a second of playback the control shows stop, the seek bar's max equals the
            // 3000 ms duration, progress is past zero and the time label shows 00:03.
            TestApp.settle(1000);
            View playing = ChatTest.messages(chat).getLayoutManager().findViewByPosition(3);
            assertEquals(R.drawable.ic_stop_24dp, shadowOf(((ImageView) playing.findViewById(R.id.ivAudio)).getDrawable()).getCreatedFromResId());
            SeekBar bar = (SeekBar) playing.findViewById(R.id.seekBar);
            assertEquals(3000, bar.getMax());
            assertTrue(bar.getProgress() > 0);
            assertEquals("00:03", ((TextView) playing.findViewById(R.id.tvAudioTime)).getText().toString());

            // Tapping the control again stops playback and restores the play icon.
            playing.findViewById(R.id.ivAudio).performClick();
            TestApp.settle(300);
            assertEquals(R.drawable.ic_play_arrow_24dp, shadowOf(((ImageView) ChatTest.messages(chat).getLayoutManager()
                    .findViewByPosition(3).findViewById(R.id.ivAudio)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aVideoIsSentAndAReceivedOneDownloadsAndPlays() throws Exception {
        // In a zone with daylight saving.
        TestApp.inDaylightSavingZone(() -> {
            try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
                ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
                attach(chat, 2);
                answerPermissions(true);
                // Video recording goes through an activity the chat starts for result, and that
                // activity in turn starts the system capture.
                Activity camera = TestApp.nextForResult(chat);
                ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
                assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
                // The system camera records where it was told to.
                byte[] clip = "a short clip".getBytes();
                write(new File(VideoProviderHelper.APP_VIDEO_STORAGE, "temp.mp4"), clip);
                // RESULT_OK with no data: the app reads the clip from temp.mp4.
                shadowOf(camera).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
                // While it uploads, its row shows the time it was sent.
                String before = new SimpleDateFormat("HH:mm").format(new Date());
                // TestApp.handResult(chat, camera) brings the recording back to the chat, and its
                // row appears while the upload runs.
                TestApp.handResult(chat, camera);
                RecyclerView list = ChatTest.messages(chat);
                // The list is measured and laid out by hand so that row 3 exists and its time can
                // be read before the upload ends.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                String shown = ((TextView) list.getLayoutManager().findViewByPosition(3).findViewById(R.id.tvChatTime)).getText().toString();
                String after = new SimpleDateFormat("HH:mm").format(new Date());
                // The shown time is compared with clock readings taken before and after, so a
                // minute change during the test still matches one of them.
                assertTrue(shown + " not " + before, shown.equals(before) || shown.equals(after));
                JSONObject video = bruno.await("onConf2Message").getJSONObject(2);
                assertEquals(4, video.getInt("msg_type"));
                assertArrayEquals(clip, bruno.download(Integer.parseInt(video.getString("msg_data"))));

                byte[] received = "another clip".getBytes();
                int file = bruno.upload(received, "video/mpeg");
                // The same bracketing covers the received video's date and time in the player, in
                // dd/MM/yyyy HH:mm.
                String sentFrom = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
                bruno.call("conf2SendMessage", 100, 4, String.valueOf(file));
                TestApp.waitFor("the video row", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 5);
                String sentTo = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
                ChatTest.messages(chat).getLayoutManager().findViewByPosition(4).findViewById(R.id.ivVideoError).performClick();
                answerPermissions(true);
                File downloaded = new File(VideoProviderHelper.APP_VIDEO_STORAGE, file + ".mp4");
                // Waits until the file has the full length of the received bytes.
                TestApp.waitFor("the download", () -> downloaded.length() == received.length);
                TestApp.settle(300);
                ChatTest.messages(chat).getLayoutManager().findViewByPosition(4).findViewById(R.id.ivVideo).performClick();
                answerPermissions(true);
                // Tapping the video opens MediaActivity, which shows the sender, the send time and
                // plays the downloaded file's path in its VideoView.
                Activity player = TestApp.next().get();
                assertTrue(player instanceof MediaActivity);
                assertEquals("Bruno Keller", ((TextView) player.findViewById(R.id.tvMediaSender)).getText().toString());
                String time = ((TextView) player.findViewById(R.id.tvMediaTime)).getText().toString();
                assertTrue(time + " not " + sentFrom, time.equals(sentFrom) || time.equals(sentTo));
                assertEquals(downloaded.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.vvMedia)).getVideoPath());
            }
        });
    }

    @Test
    public void aLocationIsSharedAndAReceivedOneOpensAsAGeoLink() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.815);
            here.setLongitude(15.9819);
            here.setTime(System.currentTimeMillis());
            // The GPS provider's last known location is what the maps screen reads.
            shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

            // The menu item starts a maps activity for result, and its permission request is
            // answered after that start.
            shadowOf(chat).clickMenuItem(R.id.menu_location);
            Activity maps = TestApp.nextForResult(chat);
            answerPermissions(true);
            // Coordinates are shown with six decimals: 45.815 becomes 45.815000 and 15.9819
            // becomes 15.981900, and the same string is sent as msg_data.
            assertEquals("45.815000,15.981900", ((TextView) maps.findViewById(R.id.tvLocation)).getText().toString());
            maps.findViewById(R.id.btnSendLocation).performClick();
            // TestApp.returnResult(chat, maps) brings the send back to the chat, which then sends
            // type 5 to Bruno.
            TestApp.returnResult(chat, maps);
            JSONObject location = bruno.await("onConf2Message").getJSONObject(2);
            assertEquals(5, location.getInt("msg_type"));
            assertEquals("45.815000,15.981900", location.getString("msg_data"));
            // The error view going away marks the preview as shown.
            TestApp.waitFor("the sent preview", () -> ChatTest.messages(chat).getLayoutManager().findViewByPosition(3)
                    .findViewById(R.id.ivMediaError).getVisibility() == View.GONE);

            // Bruno's location opens in the maps app the device has.
            ComponentName mapsApp = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.MapsActivity");
            // Registers an activity that handles geo: VIEW intents, so the app's link to a
            // received location resolves.
            shadowOf(chat.getPackageManager()).addActivityIfNotPresent(mapsApp);
            IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
            geo.addCategory(Intent.CATEGORY_DEFAULT);
            geo.addDataScheme("geo");
            shadowOf(chat.getPackageManager()).addIntentFilterForActivity(mapsApp, geo);
            bruno.call("conf2SendMessage", 100, 5, "48.2082,16.3738");
            TestApp.waitFor("the location row", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 5);
            TestApp.waitFor("the received preview", () -> ChatTest.messages(chat).getLayoutManager().findViewByPosition(4)
                    .findViewById(R.id.ivMediaError).getVisibility() == View.GONE);
            ChatTest.messages(chat).getLayoutManager().findViewByPosition(4).findViewById(R.id.ivMedia).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The received coordinates appear twice in the link: once as the geo point and once as
            // the q query.
            assertEquals("geo:48.2082,16.3738?q=48.2082,16.3738", opened.getDataString());
        }
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the title through the appcompat alertTitle view of the latest dialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Each refusal brings its own dialog: the image permission title for taking a photo, the audio
     * one for holding send, and the write one for downloading a received image.
     */
    @Test
    public void refusedPermissionsShowTheirDialogs() throws Exception {
        try (Peer bruno = Peer.login("bruno.keller", "bruno-pass2")) {
            ChatActivity chat = ChatTest.openChat("alice.martin", "alice-pass1", "Bruno Keller");

            attach(chat, 0);
            answerPermissions(false);
            assertEquals(chat.getString(R.string.permission_image_title), dialogTitle());

            // A refused audio permission must give its dialog straight from the first press on
            // send.
            touch(chat.findViewById(R.id.mbSend), MotionEvent.ACTION_DOWN, 1);
            answerPermissions(false);
            assertEquals(chat.getString(R.string.permission_audio_title), dialogTitle());

            bruno.call("conf2SendMessage", 100, 2, String.valueOf(bruno.upload(picture(Color.GRAY), "image/png")));
            TestApp.waitFor("the image row", () -> ChatTest.messages(chat).getAdapter().getItemCount() == 4);
            ChatTest.messages(chat).getLayoutManager().findViewByPosition(3).findViewById(R.id.ivMediaError).performClick();
            answerPermissions(false);
            assertEquals(chat.getString(R.string.permission_write_title), dialogTitle());
        }
    }
}
