package io.summa.coligo.messenger.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the corners of a bitmap. The bitmap keeps its size; the
 * rounded shape is inset by the margin and the corners outside it become transparent.
 */
public class RoundedTransformation extends BitmapTransformation {

    private static final String ID = "io.summa.coligo.messenger.views.RoundedTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    /**
     * Which corners are rounded.
     */
    public enum CornerType {
        ALL
    }

    private final int mRadius;
    private final int mMargin;
    private final CornerType mCornerType;

    /**
     * @param context    not needed by Glide 4, kept for the callers
     * @param radius     corner radius in pixels
     * @param margin     inset of the rounded shape in pixels
     * @param cornerType the corners to round
     */
    public RoundedTransformation(Context context, int radius, int margin, CornerType cornerType) {
        mRadius = radius;
        mMargin = margin;
        mCornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // ARGB_8888, so the cut corners can be transparent.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(result);
        // CornerType.ALL: one rounded rectangle covers all four corners.
        canvas.drawRoundRect(new RectF(mMargin, mMargin, width - mMargin, height - mMargin), mRadius, mRadius, paint);
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(12)
                .putInt(mRadius)
                .putInt(mMargin)
                .putInt(mCornerType.ordinal())
                .array());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedTransformation)) {
            return false;
        }
        RoundedTransformation other = (RoundedTransformation) o;
        return mRadius == other.mRadius && mMargin == other.mMargin && mCornerType == other.mCornerType;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + mRadius * 1000 + mMargin * 100 + mCornerType.ordinal() * 10;
    }
}
