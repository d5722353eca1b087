package io.summa.lib.filestorage;

import io.summa.lib.helper.ApiError;

import java.io.File;

/**
 * Receives callbacks related to a current ongoing download.
 *
 */

public interface FileStorageDownloadCallback {
    /**
     * Called once the download is complete, provides a reference to the downloaded file.
     *
     * @param file the {@linkplain File} object of the downloaded file
     */
    void onSuccess(File file);

    /**
     * Called when download progress has been increased.
     *
     * @param progress download progress value
     */
    void onProgress(int progress);

    /**
     * Called when an error has occurred during download
     *
     * @param error error reference object
     */
    void onError(ApiError error);
}
