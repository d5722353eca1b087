package io.summa.coligo.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardHelper {

    /**
     * Hides the keyboard from the window of the given view. With a null view (e.g. no view has
     * focus) the window of the Activity is used when the context is one; otherwise nothing
     * happens.
     */
    public static void hideKeyboard(Context context, View view) {
        IBinder windowToken = null;
        if (view != null) {
            windowToken = view.getWindowToken();
        } else if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            windowToken = ((Activity) context).getWindow().getDecorView().getWindowToken();
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Shows the keyboard for the given view, which should already have focus.
     */
    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
