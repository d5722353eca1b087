/*
 * Shows the image at the caller's path in a cropper locked to a square, lets the user rotate,
 * cancel or crop it, and writes the crop as a PNG to the caller's export path. onCreate checks
 * both path extras, then wires up the cropper and the three buttons. The crop button starts an
 * asynchronous crop; its completion listener deletes a temporary source, then saves the bitmap on
 * a worker thread. The result is RESULT_OK with the export path, RESULT_CANCELED on cancel, back
 * or a crop error, and RESULT_PROFILE_CROP_ERROR when an extra is missing or the file can't be
 * opened.
 */
package io.summa.coligo.messenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

import io.summa.coligo.messenger.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileImageCropActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra keys: PATH names the source image, EXPORT_PATH the file to write, which is also echoed
     * in the result intent, and IS_TEMPORARY whether to delete the source once the crop finishes.
     */
    public static final String PATH = "path";
    public static final String EXPORT_PATH = "export_path";
    public static final String IS_TEMPORARY = "isTemp";
    public static final int REQUEST_CODE_PROFILE_CROP = 120;
    /**
     * Result code returned when an extra is missing or the
     * export file cannot be opened.
     */
    public static final int RESULT_PROFILE_CROP_ERROR = 121;

    String exportPath;

    CropImageView mCropImageView;

    String path;
    boolean isTemporary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_image_crop_activity);

        path = getIntent().getStringExtra(PATH);
        exportPath = getIntent().getStringExtra(EXPORT_PATH);
        // Both paths are required; returning here leaves the cropper and buttons unwired, so no
        // later code runs with a null path.
        if (path == null || exportPath == null) {
            setResult(RESULT_PROFILE_CROP_ERROR);
            finish();
            return;
        }
        isTemporary = getIntent().getBooleanExtra(IS_TEMPORARY, false);

        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // A fixed 1:1 ratio keeps every crop square.
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAutoZoomEnabled(true);
        mCropImageView.setAspectRatio(1, 1);
        mCropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, final CropImageView.CropResult result) {
                //delete temporary file
                if (isTemporary) {
                    // Deletion comes before the error check, so a temporary source is removed even
                    // when the crop fails; the result of delete is ignored.
                    File f = new File(path);
                    f.delete();
                }
                if (result.getError() != null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // Compressing and writing run off the main thread; setResult and finish are
                    // then called from this worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(exportPath);
                                result.getBitmap().compress(Bitmap.CompressFormat.PNG, 80, out);
                                // PNG is a lossless format, the compression factor is ignored

                                Intent intent = new Intent();
                                intent.putExtra(EXPORT_PATH, exportPath);

                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (FileNotFoundException e) {
                                // Only an export path that can't be opened maps to the error code.
                                setResult(RESULT_PROFILE_CROP_ERROR);
                                finish();
                            } finally {
                                // The stream is flushed and closed whether or not writing
                                // succeeded; a close failure is only logged, because the result is
                                // already set.
                                try {
                                    if (out != null) {
                                        out.flush();
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.btnCancelCrop).setOnClickListener(this);
        findViewById(R.id.ivRotate).setOnClickListener(this);
        findViewById(R.id.btnCrop).setOnClickListener(this);

        Uri imageUri = Uri.fromFile(new File(path));
        mCropImageView.setImageUriAsync(imageUri);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancelCrop) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.ivRotate) {
            // Each tap turns the image a further 90 degrees, so four taps bring it back to the
            // start.
            mCropImageView.rotateImage(90);
        } else if (id == R.id.btnCrop) {
            // The crop result arrives in the completion listener set in onCreate.
            mCropImageView.getCroppedImageAsync();
        }
    }
}
