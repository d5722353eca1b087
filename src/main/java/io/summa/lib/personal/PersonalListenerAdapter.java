package io.summa.lib.personal;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserConfig;

/**
 * Gives every PersonalListener method an empty body, so a subscriber can extend this class and
 * override only the events it handles. Any method added to PersonalListener needs a matching empty
 * body here, or this class stops compiling.
 */
public class PersonalListenerAdapter implements PersonalListener{
    /**
     * Called when library client successfully upload profile picture.
     */
    @Override
    public void onPictureUpload() {

    }

    /**
     * Called when library client successfully upload profile picture and it is ready to open.
     * @param url is a {@link String} representing picture url.
     */
    @Override
    public void onPictureUploadAndReady(String url) {

    }

    /**
     * Called when user data of library client was successfully updated.
     */
    @Override
    public void onUserDataSet() {

    }

    /**
     * Called when config data of library client received.
     * {@link UserConfig} contains info about how often register on server and what distance of accuracy for library client.
     */
    @Override
    public void onConfingData(UserConfig config) {}

    /**
     * Called when password was changed successfully.
     */
    @Override
    public void onPasswordSet() {}

    /**
     * Called when image was successfully uploaded.
     */
    @Override
    public void onUserImageSet() {}

    /**
     * Called in case of an error during request process.
     * @param error is a API error
     */
    @Override
    public void onError(ApiError error) {}
}
