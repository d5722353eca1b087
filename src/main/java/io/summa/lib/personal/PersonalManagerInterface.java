package io.summa.lib.personal;

import io.summa.lib.helper.SubscriberInterface;
import io.summa.lib.model.realm.User;

/**
 * Public accessor for the personal manager.
 * Provides a way to register/unregister {@link PersonalListener} from updates.
 */
public interface  PersonalManagerInterface extends SubscriberInterface<PersonalListener> {
    /**
     * public method executes uploading of user picture.
     *
     * @param url is a {@link String} representing url of the picture that should be uploaded.
     * @param isLocal is a {@link Boolean} representing source of url.
     * If set to true it means that url is a local path on device.
     * If set to false it means that url is a remote path or name or key, that allow to generate url by path or name or key.
     * */
    public void setPersonalAvatar(String url, boolean isLocal);

    /**
     * public method executes getting config data for user.
     * Subscribe on PersonalListener to get notified of {@link io.summa.lib.model.UserConfig} from server.
     * */
    public void getConfigData();

    /**
     * public method executes retrieving personal data instance from local storage.
     *
     * @return {@link User} represents instance of user personal data
     * */
    public User getPersonalData();

    /**
     * public method executes retrieving personal data from server.
     *
     * @param callback is a {@link GetPersonalDataListener} listener that informs about state of personal data update operations.
     * */
    public void populatePersonalData(GetPersonalDataListener callback);

    /**
     * method saves fields of {@link User} data instance and uploads personal data changes to sever side.
     *
     * @param callback listener that definer callbacks for getting user data states.
     * @param user {@link User} that defined personal data instance with updates.
     * */
    public void setUserData(OnUserDataSetCallback callback, User user);

    /**
     * public method executes uploading of user picture.
     *
     * @param picPath is a {@link String} representing local path of the picture that should be uploaded.
     * @param callback is a {@link ImageUploadCallback} listener that provide information about state of the process.
     * */
    public void avatarUpload(String picPath, ImageUploadCallback callback);

    /**
     * public method that allows to change password for library client.
     * Subscribe on PersonalListener to get notified of actions with password.
     *
     * @param newPassword is {@link String} representing new password of library user.
     * @param oldPassword is {@link String} representing old password of library user.
     * */
    public void setUserPassword(String newPassword, String oldPassword);
}
