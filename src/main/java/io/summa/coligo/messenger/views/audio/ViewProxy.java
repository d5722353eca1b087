package io.summa.coligo.messenger.views.audio;

import android.view.View;

/**
 * View property access used while the record panel is dragged.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
