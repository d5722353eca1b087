/*
 * Deletes the app's cache directory and everything beneath it, depth first, ignoring any failure.
 */
package io.summa.lib.helper;

import android.content.Context;

import java.io.File;

public class ClearCacheHelper {
    /**
     * Method used to delete cached data.
     */
    public static void deleteCache(Context context) {
        try {
            deleteRecursively(context.getCacheDir());
        } catch (Exception e) {
            // We don't need to do anything in this case
        }
    }

    /**
     * Returns true only when the file, or a directory after all its children, was deleted; it
     * stops at the first child that fails, leaving later children and the directory in place. A
     * null or missing path returns false.
     */
    private static boolean deleteRecursively(File file) {
        boolean isDeleted = false;
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }

            isDeleted = file.delete();
        } else if (file != null && file.isFile()) {
            isDeleted = file.delete();
        }

        return isDeleted;
    }
}
