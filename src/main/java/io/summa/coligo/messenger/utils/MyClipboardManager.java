package io.summa.coligo.messenger.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.summa.coligo.messenger.R;

/**
 * This class manages clipboard.
 *
 */

public class MyClipboardManager {

    /**
     * Copies text to the system clipboard.
     *
     * @param text Text to copy
     * @return True if copying are successful. False otherwise.
     */
    public static boolean copyToClipboard(Context context, String text) {
        // Any failure, such as a missing clipboard service, is reported as false instead of being
        // thrown.
        try {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(context.getResources()
                    .getString(R.string.label_message_copy), text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads text from clipboard.
     * 
     * @return Clipboard text content. Returns empty string if there is no text in the clipboard.
     */
    public static String readFromClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read.
        ClipData.Item paste = clipboard.getPrimaryClip() != null ? clipboard
                .getPrimaryClip().getItemAt(0) : null;
        // Returns an empty string when there is no clip or the first item carries no text, so
        // callers never get null.
        return paste != null && paste.getText() != null ? paste.getText().toString() : "";
    }
}
