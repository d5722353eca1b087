package io.summa.lib.filestorage;

import io.summa.lib.helper.ApiError;

/**
 * Receives callbacks related to a current upload.
 *
 */
public interface FileStorageUploadCallback {
    /**
     * @param id the ID given by the server to the uploaded file
     */
    void onSuccess(int id);

    /**
     * Reports upload progress information
     *
     * @param progress upload progress value
     */
    void onProgress(int progress);

    /**
     * Called when an error has occurred during upload
     *
     * @param error error reference object
     */
    void onError(ApiError error);
}
