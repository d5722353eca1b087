package io.summa.summoji.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws one emoji as an image in place of its characters. The drawable is loaded on first use and
 * given square bounds of the size passed in, so the image fits the text it stands in.
 */
public class SummojiSpan extends DynamicDrawableSpan {

    private final Context mContext;
    private final int mResourceId;
    private final int mSize;
    private Drawable mDrawable;

    /**
     * @param context    used to load the drawable
     * @param resourceId drawable shown for the emoji
     * @param size       width and height of the image in pixels, usually the text size
     */
    public SummojiSpan(Context context, int resourceId, int size) {
        super();
        mContext = context;
        mResourceId = resourceId;
        mSize = size;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            mDrawable = ContextCompat.getDrawable(mContext, mResourceId);
            mDrawable.setBounds(0, 0, mSize, mSize);
        }
        return mDrawable;
    }
}
