/*
 * Shows a user's presence in an image view and text view, and compresses a picture into a scaled
 * PNG in the app cache. The static setPresence methods stand alone. An instance holds a weak
 * Context reference and a callback; compressImage resolves the source path, reads the image
 * bounds, picks a target size within 612 by 816, decodes a subsampled bitmap, draws it scaled,
 * rotates it by its EXIF orientation and writes it to a temp file, reporting through the callback.
 * resolvePath and getFilename need the Context to still be reachable.
 */
package io.summa.lib.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import io.summa.lib.R;
import io.summa.lib.model.realm.Presence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapHelper {

    /**
     * Passes a null TextView, so only the colour indicator is updated.
     */
    public static void setPresence(ImageView presenceView, Presence presence) {
        setPresence(presenceView, null, presence);
    }

    /**
     * Either view may be null and is then skipped. A null presence shows as offline in both views;
     * otherwise the colour comes from PresenceController and the text from a per-code string
     * resource, with unlisted codes falling back to the offline text.
     */
    public static void setPresence(ImageView presenceView, TextView textView, Presence presence) {
        if (presence == null) {
            if (presenceView != null) {
                PresenceController.setPresenceColor(Presence.OFFLINE, presenceView);
            }
            if (textView != null) {
                textView.setText(R.string.presence_offline);
            }
        } else {
            if (presenceView != null) {
                PresenceController.setPresenceColor(presence.getPresence(), presenceView);
            }

            if (textView != null) {
                switch (presence.getPresence()) {
                    case Presence.AWAY:
                        textView.setText(R.string.presence_away);
                        break;
                    case Presence.DND:
                        textView.setText(R.string.presence_dnd);
                        break;
                    // Both in-call codes share one label by falling through.
                    case Presence.VW_LOGGED_IN_UC_AND_INCALL:
                    case Presence.VW_INCALL:
                        textView.setText(R.string.presence_in_call);
                        break;
                    case Presence.OFFLINE:
                        textView.setText(R.string.presence_offline);
                        break;
                    case Presence.ONLINE:
                        textView.setText(R.string.presence_online);
                        break;
                    case Presence.VW_LOGGED_ON_MOBILE_AND_FIXED:
                        textView.setText(R.string.presence_mobile_fixed);
                        break;
                    case Presence.VW_LOGGED_ON_FIXED:
                        textView.setText(R.string.presence_fixed);
                        break;
                    case Presence.VW_LOGGED_ON_MOBILE:
                        textView.setText(R.string.presence_mobile);
                        break;
                    case Presence.MEETING:
                        textView.setText(R.string.presence_meeting);
                        break;
                    case Presence.LUNCH:
                        textView.setText(R.string.presence_lunch);
                        break;
                    case Presence.HOLIDAY:
                        textView.setText(R.string.presence_holiday);
                        break;
                    default:
                        textView.setText(R.string.presence_offline);
                        break;
                }
            }

            // Runs after the switch so the label is already set, then appends the message, as in
            // "Online - At desk", unless it is null, empty or the literal text "null".
            if (textView != null
                    && presence.getPresenceMessage() != null
                    && !presence.getPresenceMessage().isEmpty()
                    && !presence.getPresenceMessage().equals("null")) {
                textView.setText(textView.getText().toString() + " - " + presence.getPresenceMessage());
            }
        }
    }

    /**
     * Receives the outcome of compressImage: the path of the written file, or an error notice with
     * no detail.
     */
    public interface BitmapCallback {
        void onBitmapCompressed(String path);

        void onError();
    }

    private BitmapCallback callback;

    /**
     * Weak, so the helper does not keep the Context alive; get() returns null once the Context has
     * been collected.
     */
    private WeakReference<Context> context;

    public BitmapHelper(WeakReference<Context> context, BitmapCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * photoUri is a content URI resolved through resolvePath when isURI is true, and a plain file
     * path otherwise. Runs synchronously on the calling thread and decodes the file twice, once
     * for bounds only and once for pixels.
     */
    public void compressImage(String photoUri, boolean isURI) {

        FileOutputStream out = null;
        String filepath = isURI ? resolvePath(photoUri) : photoUri;
        Bitmap scaledBitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();

        //by setting this field as true, the Bitmap object will not be allocated, according to documentation of the BitmapFactory.Options
        options.inJustDecodeBounds = true;
        // The first pass reads only the dimensions into options.outWidth and outHeight. A size of
        // zero or less (-1) means the file could not be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(filepath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        if (actualHeight <= 0 || actualWidth <= 0) {
            callback.onError();

            return;
        }

        //width and height values are set maintaining the aspect ratio of the image
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Fits the image inside 612 by 816 while keeping its aspect ratio: a narrower ratio is
        // pinned to height 816, a wider one to width 612, an equal one to both. Example: 3000x4000
        // has ratio 0.75, equal to 612/816, so it becomes 612x816; 4000x3000 has ratio 1.33, so
        // scale = 612/4000 = 0.153 and the height becomes 459. Images already inside the box keep
        // their size.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // The sample size is computed from the original bounds still held in options; only
        // afterwards is inJustDecodeBounds cleared so the next decode returns pixels.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            //load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filepath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            callback.onError();
            return;
        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            callback.onError();

            return;
        }

        // outWidth and outHeight now hold the size of the subsampled bitmap, so these ratios scale
        // it exactly to the target. Example: a decoded 1000x750 bitmap drawn into 612x459 gets
        // ratios of 0.612 on both axes.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the target centre, with the bitmap drawn centred on that same point, makes
        // it fill the canvas edge to edge.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Reads the EXIF orientation from the source file and rebuilds the bitmap rotated to
        // match; any other orientation value, including flips, leaves it unrotated.
        try {
            ExifInterface exif = new ExifInterface(filepath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // A 90 or 270 degree rotation swaps the width and height of the result.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException exception) {
            exception.printStackTrace();
            callback.onError();
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            callback.onError();
        }

        String filename = getFilename();
        try {
            out = new FileOutputStream(filename);

            //write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            callback.onBitmapCompressed(filename);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            callback.onError();
        } finally {
            closeStream(out);
        }
    }

    /**
     * Creates an empty temp file in the app cache directory and returns its absolute path;
     * createTempFile inserts a generated part between the prefix and suffix so names do not
     * collide. An I/O failure is only logged.
     */
    public String getFilename() {
        String path = "";
        try {
            File outputDir = context.get().getCacheDir();
            File outputFile = File.createTempFile("temp", "png", outputDir);

            path = outputFile.getAbsolutePath();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return path;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. If the query
     * returns no cursor, no row or no DATA column, the URI's own path is used instead.
     */
    private String resolvePath(String photoUri) {
        String result = "";
        Uri photoUriFull;

        photoUriFull = Uri.parse(photoUri);
        if (photoUriFull != null) {
            result = photoUriFull.getPath();
            Cursor cursor = context.get().getContentResolver().query(photoUriFull, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (idx != -1) {
                        result = cursor.getString(idx);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the factor by
     * one until the subsampled pixel count is at most twice the target's. Example: 4000x3000 to
     * 612x459 gives ratios round(6.54) = 7 and 7, so 7; 12,000,000 / 49 is about 244,898, under
     * the cap of 561,816, so 7 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // The cap of twice the target's pixels keeps the decoded bitmap within about double the
        // size of the final one.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Accepts null; flush and close failures are only logged and never reach the callback.
     */
    private void closeStream(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
