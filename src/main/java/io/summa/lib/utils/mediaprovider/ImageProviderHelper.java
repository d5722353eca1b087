package io.summa.lib.utils.mediaprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.summa.lib.R;
import io.summa.lib.helper.BitmapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageProviderHelper implements ImageProviderInterface {
    private static final String TAG = ImageProviderHelper.class.getSimpleName();

    private WeakReference<Context> contextRef;
    /**
     * Evaluated once, when the class loads. The trailing slash lets a file name be appended
     * directly.
     */
    public static final String APP_IMAGE_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sample Chat/image/";
    public static final String FILE_NAME = "temp";
    /**
     * The camera writes its photo (JPEG) to this fixed file, so the result needs no Intent and
     * survives the activity being recreated while the camera app runs.
     */
    private static final String CAMERA_FILE = FILE_NAME + ".jpg";
    /**
     * Appended to the package name: the authority of the app's FileProvider, which hands the
     * camera a content Uri for the output file (a file Uri may not leave the app).
     */
    private static final String FILE_PROVIDER = ".fileprovider";

    /**
     * Only an Activity is accepted because the camera and the gallery are started for a result.
     * The weak reference keeps the activity collectable, so get() can return null later.
     */
    public ImageProviderHelper(Context context) {
        if (!(context instanceof Activity)) {
            throw new ClassCastException("Context needs to be an activity context.");
        }

        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void capturePhoto() {
        // A second call while a permission request is in progress is silently ignored.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        launchCamera();
                    } else {
                        showPermissionDeniedDialog(R.string.permission_image_title, R.string.permission_image_text);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void choosePhoto() {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        launchGallery();
                    } else {
                        showPermissionDeniedDialog(R.string.permission_read_title, R.string.permission_read_text);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * The photo is the fixed camera file. With compress, a scaled PNG copy is handed over instead
     * (isTemporary true); a photo that cannot be read is only logged.
     */
    @Override
    public void onCapturePhotoFromCameraResult(boolean compress, ImageProviderCallback callback) {
        File photo = new File(APP_IMAGE_STORAGE, CAMERA_FILE);
        if (!photo.exists()) {
            Log.e(TAG, "onCapturePhotoFromCameraResult: no photo at " + photo.getAbsolutePath());
            return;
        }
        handOver(photo.getAbsolutePath(), compress, false, callback);
    }

    /**
     * data.getData() is the chosen image. A file Uri is used by its path; any other Uri (content)
     * is read through the ContentResolver into a copy in the cache folder.
     */
    @Override
    public void onChoosePhotoFromGalleryResult(Intent data, boolean compress, ImageProviderCallback callback) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            Log.e(TAG, "onChoosePhotoFromGalleryResult: no image in the result");
            return;
        }
        if ("file".equals(uri.getScheme())) {
            handOver(uri.getPath(), compress, false, callback);
            return;
        }
        File copy = copyToCache(uri);
        if (copy == null) {
            return;
        }
        handOver(copy.getAbsolutePath(), compress, true, callback);
        // The compressed image is a file of its own, so the copy is no longer needed.
        if (compress) {
            copy.delete();
        }
    }

    private void handOver(String path, boolean compress, final boolean isTemporary, final ImageProviderCallback callback) {
        if (!compress) {
            callback.onImageReady(path, isTemporary);
            return;
        }
        // BitmapHelper scales the image down, turns it upright by its EXIF orientation and writes
        // a PNG into the cache folder.
        new BitmapHelper(contextRef, new BitmapHelper.BitmapCallback() {
            @Override
            public void onBitmapCompressed(String compressedPath) {
                callback.onImageReady(compressedPath, true);
            }

            @Override
            public void onError() {
                Log.e(TAG, "handOver: the image could not be compressed");
            }
        }).compressImage(path, false);
    }

    private File copyToCache(Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File copy = File.createTempFile("gallery", ".img", contextRef.get().getCacheDir());
            in = contextRef.get().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return copy;
        } catch (IOException e) {
            Log.e(TAG, "copyToCache: " + uri, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void launchCamera() {
        Activity activity = (Activity) contextRef.get();
        File folder = new File(APP_IMAGE_STORAGE);
        folder.mkdirs();
        File photo = new File(folder, CAMERA_FILE);
        // An earlier photo must not pass for this one if the camera writes nothing.
        photo.delete();
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER, photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, RequestCodes.CAMERA_REQUEST_CODE);
    }

    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) contextRef.get()).startActivityForResult(intent, RequestCodes.GALLERY_REQUEST_CODE);
    }

    private void showPermissionDeniedDialog(int title, int text) {
        new AlertDialog.Builder(contextRef.get())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }
}
