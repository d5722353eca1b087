package io.summa.lib.filestorage;

/**
 * Content types and file extensions used by file storage.
 *
 */
public class FileContentType {

    /**
     * MIME types for uploadFile contentType; the _TYPE constants below are file name extensions,
     * not MIME types.
     */
    public static final String IMAGE = "image/png";
    public static final String VIDEO = "video/mpeg";
    public static final String AUDIO = "audio/basic";

    public static final String AUDIO_TYPE = ".m4a";
    public static final String VIDEO_TYPE = ".mp4";
    public static final String PNG_TYPE = ".png";

}
