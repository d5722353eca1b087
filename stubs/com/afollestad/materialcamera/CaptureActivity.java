// Stand-in for MaterialCamera's capture screen (the library is not served here): starts the system's video-capture intent with the output file shared through the app's FileProvider, and returns the file's Uri.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The camera app only gets a content Uri for the output (a file Uri may not leave the app) and
 * returns no usable path, so this screen sits between: it returns RESULT_OK with the recorded
 * file's own Uri, or RESULT_CANCELED when nothing was recorded.
 */
public class CaptureActivity extends Activity {

    static final String EXTRA_OUTPUT_PATH = "mcam_output_path";
    static final String EXTRA_SIZE_LIMIT = "mcam_size_limit";
    static final String EXTRA_HIGH_QUALITY = "mcam_high_quality";

    /**
     * Authority of the app's FileProvider: the package name plus this suffix.
     */
    private static final String FILE_PROVIDER = ".fileprovider";
    private static final int CAPTURE_REQUEST = 1;

    private File mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOutput = new File(getIntent().getStringExtra(EXTRA_OUTPUT_PATH));
        // Recreated while the camera runs: the camera's result is still to come.
        if (savedInstanceState != null) {
            return;
        }
        // An earlier recording must not pass for this one if the camera writes nothing.
        mOutput.delete();
        Uri output = FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER, mOutput);
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        long sizeLimit = getIntent().getLongExtra(EXTRA_SIZE_LIMIT, -1);
        if (sizeLimit > 0) {
            capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
        }
        capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getBooleanExtra(EXTRA_HIGH_QUALITY, true) ? 1 : 0);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(capture, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        if (resultCode == RESULT_OK && mOutput.length() > 0) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mOutput)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
