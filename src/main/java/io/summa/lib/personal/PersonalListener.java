package io.summa.lib.personal;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserConfig;

/**
 * Interface that informs library client about any updates related to personal module of the SDK.
 */
public interface PersonalListener {
    /**
     * Called when library client successfully upload profile picture.
     */
    public void onPictureUpload();

    /**
     * Called when library client successfully upload profile picture and it is ready to open.
     * @param url is a {@link String} representing picture url.
     */
    public void onPictureUploadAndReady(String url);

    /**
     * Called when user data of library client was successfully updated.
     */
    public void onUserDataSet();

    /**
     * Called when config data of library client received.
     * {@link UserConfig} contains info about how often register on server and what distance of accuracy for library client.
     */
    public void onConfingData(UserConfig config);

    /**
     * Called when password was changed successfully.
     */
    public void onPasswordSet();

    /**
     * Called when image was successfully uploaded.
     */
    public void onUserImageSet();

    /**
     * Called in case of an error during request process.
     * @param error is a API error
     */
    public void onError(ApiError error);
}
