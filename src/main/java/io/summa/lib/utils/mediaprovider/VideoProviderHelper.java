/*
 * Records video with the MaterialCamera library after asking Dexter for camera, external-storage
 * write and audio-recording permissions. captureVideo starts the permission check. When all three
 * are granted, launchMaterialCamera creates the save folder and opens the camera screen with
 * request code VIDEO_REQUEST_INTENT. If any is refused, an alert explains this instead. The helper
 * reaches its Activity only through a weak reference, so that Activity must still be alive when
 * Dexter's callback fires.
 */
package io.summa.lib.utils.mediaprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.afollestad.materialcamera.MaterialCamera;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.summa.lib.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoProviderHelper implements VideoProviderInterface {
    @SuppressWarnings("unused")
    private static final String TAG = VideoProviderHelper.class.getSimpleName();

    /**
     * Weak so the helper never keeps a finished Activity in memory; get() returns null once the
     * Activity has been collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Built once, when the class loads, from the external storage root plus a fixed subfolder;
     * both the folder creation and the camera's save directory use it.
     */
    public static final String APP_VIDEO_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sample Chat/video/";
    /**
     * Base file name handed to MaterialCamera for each recording.
     */
    public static final String FILE_NAME = "temp";

    public VideoProviderHelper(Context context) {
        // Enforces the Activity precondition at construction, so the later (Activity) cast in
        // launchMaterialCamera and the dialog builder both get an Activity.
        if (!(context instanceof Activity)) {
            throw new ClassCastException("Context needs to be an activity context.");
        }

        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void captureVideo() {
        // While Dexter already has a request in flight, a second call does nothing at all, with no
        // callback and no dialog.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        launchMaterialCamera();
                    } else {
                        showPermissionDeniedDialog();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continues the system prompt straight away without showing any rationale of
                    // its own.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void onCaptureVideoFromCameraResult(Intent data, VideoProviderCallback callback) {
    }

    /**
     * Shown when at least one of the three permissions is refused; OK just cancels the dialog.
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(contextRef.get())
                .setTitle(R.string.permission_video_title)
                .setMessage(R.string.permission_video_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    private void launchMaterialCamera() {
        File folder = new File(APP_VIDEO_STORAGE);
        // The mkdirs result is ignored: it is false when the folder already exists, which is fine
        // because the folder only needs to exist before recording.
        folder.mkdirs();
        // The size cap is 4 * 1024 * 1024 = 4,194,304 bytes. Recording starts on the front camera,
        // at 480 px preferred height, 30 fps and 500,000 bit/s video with 128,000 bit/s audio.
        // autoSubmit(false) keeps the confirm screen labelled mcam_use_video.
        new MaterialCamera((Activity) contextRef.get())
                .saveDir(APP_VIDEO_STORAGE)
                .showPortraitWarning(false)
                .defaultToFrontFacing(true)
                .maxAllowedFileSize(4 * 1024 * 1024)
                .allowChangeCamera(true)
                .videoEncodingBitRate(500000)
                .audioEncodingBitRate(128000)
                .videoFrameRate(30)
                .videoPreferredHeight(480)
                .qualityProfile(1)
                .allowRetry(true)
                .autoSubmit(false)
                .fileName(FILE_NAME)
                .labelConfirm(R.string.mcam_use_video)
                .start(RequestCodes.VIDEO_REQUEST_INTENT);
    }
}
