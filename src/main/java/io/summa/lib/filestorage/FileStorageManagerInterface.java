package io.summa.lib.filestorage;

/**
 * Provides file storage management.
 *
 */
public interface FileStorageManagerInterface {

    /**
     * Upload the given file and provide the upload status via callback.
     *
     * @param path        the path of the file
     * @param contentType specific content type for the file
     * @param callback    the callback instance for file storage upload
     */
    void uploadFile(String path, String contentType, FileStorageUploadCallback callback);

    /**
     * Download the given file and provide the download status via callback.
     *
     * @param id           the id of the file
     * @param fileName     the name that will be given to the downloaded file
     * @param downloadPath the path of the file where it will be downloaded
     * @param downloadCallback the callback instance for file storage download
     */
    void downloadFile(int id, String fileName, String downloadPath, FileStorageDownloadCallback downloadCallback);

}
