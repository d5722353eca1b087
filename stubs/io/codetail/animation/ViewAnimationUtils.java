// Stand-in for CircularReveal's ViewAnimationUtils (the library is not served here): hands the circular reveal to the platform's own android.view.ViewAnimationUtils (API 21+).
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    /**
     * The platform animator needs the view attached to a window when it starts.
     */
    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
