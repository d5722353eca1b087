/*
 * An ImageView whose background can be swapped for a presence drawable, chosen by resource id,
 * while its image content stays unchanged. Each constructor keeps the Context so that setPresence
 * can load drawables later.
 */
package io.summa.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PresenceImageView extends ImageView {
    /**
     * Set by every constructor; setPresence reads it to resolve the drawable resource.
     */
    private Context context;

    public PresenceImageView(Context context) {
        super(context);
        this.context = context;
    }

    public PresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PresenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Only usable on Lollipop and newer, since the four-argument ImageView constructor is missing
     * on older platforms.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PresenceImageView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Sets the background, not the image, so any src drawable is still drawn in front of the
     * presence indicator.
     */
    public void setPresence(@DrawableRes int presence) {
        // setBackground exists only from Jelly Bean on; earlier platforms fall back to the
        // deprecated setBackgroundDrawable, which does the same thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(ContextCompat.getDrawable(context, presence));
        } else {
            //noinspection deprecation
            setBackgroundDrawable(ContextCompat.getDrawable(context, presence));
        }
    }
}
