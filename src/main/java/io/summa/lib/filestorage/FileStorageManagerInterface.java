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
     * @param folderPath   the folder the file will be downloaded into
     * @param extension    the extension appended to the id to name the file, for example ".png"
     * @param downloadCallback the callback instance for file storage download
     */
    void downloadFile(int id, String folderPath, String extension, FileStorageDownloadCallback downloadCallback);

}
