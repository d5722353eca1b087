// Stand-in for the Android Image Cropper's CropImageView (not served here): an ImageView that loads an image from a Uri, rotates it and crops the largest centred area of the set aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The whole image is shown; there is no crop window to move, so the crop is the centred area.
 * Loading and cropping run on a worker thread, their results are applied on the main thread.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnCropImageCompleteListener mListener;
    private Bitmap mBitmap;
    private boolean mFixedAspectRatio;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With a fixed aspect ratio the crop has the ratio set by setAspectRatio; without it the crop
     * is the whole image.
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
    }

    /**
     * The whole image is always shown, so there is no zoom to switch on or off.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Reads the image through the ContentResolver (file and content Uris) and shows it. An image
     * that cannot be read is logged and nothing is shown; a later crop then reports an error.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                Bitmap bitmap = null;
                try {
                    in = getContext().getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.e(TAG, "setImageUriAsync: " + uri, e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final Bitmap loaded = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            Log.e(TAG, "setImageUriAsync: no image at " + uri);
                            return;
                        }
                        mBitmap = loaded;
                        setImageBitmap(mBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Turns the shown image clockwise; the crop is taken from the turned image.
     */
    public void rotateImage(int degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        setImageBitmap(mBitmap);
    }

    /**
     * Crops on a worker thread and reports to the listener on the main thread.
     */
    public void getCroppedImageAsync() {
        final Bitmap source = mBitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CropResult result;
                if (source == null) {
                    result = new CropResult(null, new IllegalStateException("No image loaded"));
                } else {
                    result = new CropResult(crop(source), null);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The largest centred area of the aspect ratio: a 400x300 image at 1:1 gives the 300x300
     * square from x 50.
     */
    private Bitmap crop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (mFixedAspectRatio) {
            if ((long) width * mAspectRatioY > (long) height * mAspectRatioX) {
                width = height * mAspectRatioX / mAspectRatioY;
            } else {
                height = width * mAspectRatioY / mAspectRatioX;
            }
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Either the cropped bitmap or the error that stopped the crop.
     */
    public static class CropResult {
        private final Bitmap mBitmap;
        private final Exception mError;

        CropResult(Bitmap bitmap, Exception error) {
            mBitmap = bitmap;
            mError = error;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Exception getError() {
            return mError;
        }
    }
}
