package io.summa.lib.helper;

/**
 * Errors that can be received as a callback
 */
public enum ApiError {
    /**
     * uncovered error has occurred
     */
    UNCOVERED_ERROR(0, "Uncovered error occurred."),

    /**
     * generic server error
     */
    GENERIC_SERVER_ERROR(1, "Generic server error."),

    /**
     * tried to communicate over web socket but it wasn't connected by the time
     */
    WEB_SOCKET_NOT_CONNECTED(2, "Internal server error, please try again."),

    /**
     * tried to communicate over web socket but it hadn't been connected yet
     */
    WEB_SOCKET_NOT_YET_CONNECTED(3, "Web socket is not yet connected."),

    /**
     * there is a mistake in either username or password
     */
    AUTH_UNAUTHORIZED_USER(4, "Either username or password is not recognized by the system."),

    /**
     * user is blocked from api usage
     */
    AUTH_NO_API_ACCESS(5, "The account has been blocked, please try again later."),

    /**
     * some undefined error has occurred during authentication
     */
    AUTH_OTHER_ERROR(6, "We are experiencing technical difficulties, please try again."),

    /**
     * Most probably there is no network connection
     */
    NETWORK_NOT_CONNECTED(7, "No network connection."),

    /**
     * Something went wrong with changing password
     */
    PASSWORD_CHANGE_FAILED(8, "Password change failed."),

    /**
     * Something went wrong with uploading image
     */
    IMAGE_UPLOADED_ERROR(9, "Image upload failed."),

    /**
     * Presence could not be set
     */
    SET_PRESENCE_ERROR(10, "Presence not set"),

    /**
     * Image upload failed.
     */
    IMAGE_UPLOAD_FAIL(11, "Image not uploaded."),

    /**
     * File upload failed.
     */
    FILE_UPLOAD_FAILED(12, "File upload failed."),

    /**
     * File download failed.
     */
    FILE_DOWNLOAD_FAILED(13, "File download failed."),

    /**
     * Form parse failed.
     */
    FORM_PARSE_ERROR(14, "Form parse failed."),

    /**
     * Audio file creating failed.
     */
    AUDIO_CREATE_FAILED(15, "Audio file creating failed."),

    /**
     * Group chat room creating failed.
     */
    GROUP_CHAT_ROOM_CREATE_NO_PARTICIPANTS(16, "Chat room creation failed. Needs to have at least two participants."),

    /**
     * Database error
     */
    DATABASE_ERROR(17, "Database error."),

    /**
     * User already exists in this group.
     */
    USER_EXISTS(18, "User already exists in this group."),

    /**
     * User doesn't exist in this group.
     */
    USER_DOES_NOT_EXIST(19, "User is not part of this group"),

    /**
     * Request timeout.
     */
    REQUEST_TIMEOUT(20, "Request timeout."),

    /**
     * Chat Leave failed.
     */
    CHAT_LEAVE(21, "Leaving chat failed."),

    /**
     * Chat Rejoin failed
     */
    CHAT_REJOIN(22, "Rejoining chat failed."),

    /**
     * Chat Deletion failed
     */
    CHAT_DELETE(23, "Deleting chat failed.");

    /**
     * integer code of the error
     */
    private int code;

    /**
     * string description of the error
     */
    private String description;

    /**
     * Codes are assigned by hand and currently run 0 to 23 without gaps. Nothing checks that they
     * are unique, so a new constant needs the next free code. The descriptions read as end-user
     * messages rather than technical detail.
     */
    ApiError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        // Example: NETWORK_NOT_CONNECTED prints as "No network connection. (code: 7)". Use name()
        // to get the constant name.
        return getDescription() + " (code: " + getCode() + ")";
    }

    /**
     * @return integer code of the error
     */
    public int getCode() {
        return code;
    }

    /**
     * @return string description of the error
     */
    public String getDescription() {
        return description;
    }
}
