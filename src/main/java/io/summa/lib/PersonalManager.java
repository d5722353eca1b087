/*
 * Keeps the logged-in user's own data: it stores and reads the personal User through a
 * UserRepository, exchanges config, password and avatar messages with the server through the
 * request manager, and uploads avatar images over HTTP. Once registered with the Api controller it
 * subscribes to API readiness, and when the API becomes ready it subscribes to the picture-upload
 * and user-data server notifications. Results reach subscribed PersonalListeners as
 * PersonalUpdateEvent values through notifyObservers, which dispatches on the main thread.
 * Callbacks passed to individual methods are called alongside those events, in some paths on
 * background threads.
 */
package io.summa.lib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.UserConfig;
import io.summa.lib.model.realm.User;
import io.summa.lib.personal.GetPersonalDataListener;
import io.summa.lib.personal.ImageUploadCallback;
import io.summa.lib.personal.OnUserDataSetCallback;
import io.summa.lib.personal.PersonalListener;
import io.summa.lib.personal.PersonalManagerInterface;
import io.summa.lib.personal.PersonalManagerInterfaceInternal;
import io.summa.lib.repository.RepositoryCallback;
import io.summa.lib.repository.UserRepository;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.roster.GetUserDataListener;
import io.summa.lib.websocket.ServerNotificationListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class PersonalManager
        extends BaseManager<PersonalListener, PersonalManager.PersonalUpdateEvent>
        implements ApiReadyListener, PersonalManagerInterface,
        PersonalManagerInterfaceInternal, ServerNotificationListener {
    private static final String logTag = PersonalManager.class.getSimpleName();
    private RequestManagerInterface requestManager;
    private ThreadManager threadManager;
    /**
     * Source and store for the personal User; getPersonalData reads from it on every call instead
     * of keeping a copy in this class.
     */
    private UserRepository userRepository;

    private ConnectionManager connectionManager;


    /**
     * Protected constructor; the connection manager is bound to the context from Api.getContext(),
     * and the thread manager is the shared singleton.
     */
    protected PersonalManager(RequestManagerInterface requestManager) {
        this.requestManager = requestManager;
        this.userRepository = new UserRepository();
        this.connectionManager = new ConnectionManager(Api.getContext());
        this.threadManager = ThreadManager.getThreadManager();
    }


    @Override
    public void registerApiController(Api apiController) {
        super.registerApiController(apiController);
        // The base class stores the controller in mApiController first, which this subscription
        // needs.
        mApiController.apiReadySubscribe(this);
    }


    @Override
    public void onApiReady() {
        // Subscribing here rather than in the constructor means notifications are requested only
        // once the API reports ready; each later onApiReady call subscribes again.
        requestManager.subscribeToNotifications(ServerMethods.PERSONAL_ON_PIC_UPLOAD, this);
        requestManager.subscribeToNotifications(ServerMethods.ON_USER_DATA, this);

    }

    @Override
    public void onApiConnecting() {

    }

    @Override
    public void onApiDisconnected() {

    }

    @Override
    public void setUserData(final OnUserDataSetCallback callback, final User data) {
        // The record is marked logged in before it is stored, so every User saved through this
        // path carries that flag.
        data.setIsLoggedIn(true);
        userRepository.addOrUpdatePersonalData(new RepositoryCallback.OnRepositoryCallback() {
            @Override
            public void onSuccess() {
                // The callback and the USER_DATA_SET event are posted to the main thread only when
                // a callback is supplied; with a null callback the data is still stored but
                // observers hear nothing.
                if (callback != null) {
                    threadManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                            notifyObservers(PersonalUpdateEvent.USER_DATA_SET);
                        }
                    });
                }
            }

            @Override
            public void onError(ApiError error) {
                if (callback != null) {
                    // Errors go straight to the callback on whatever thread the repository reports
                    // from, and no ERROR event is raised.
                    callback.onError(error);
                }
            }
         }, data);

    }

    @Override
    public void getConfigData() {
        // The config is requested with an empty parameter array, and the answer arrives only as a
        // CONFIG_DATA_GET or ERROR event.
        requestManager.sendMessage(ServerMethods.USER_CONFIG_GET, new RequestListener() {
            @Override
            public void onResponse(Object... params) {
                // ConfigResponse pulls the first string out of the first response parameter; that
                // text is either "[]" or a JSON document.
                ConfigResponse configResponse = new ConfigResponse(params);
                Gson gson = new GsonBuilder().create();
                UserConfig userConfig;
                //--[] is initial value if there are no settings for user
                //in the db
                if (configResponse.getJson().equals("[]")) {
                    userConfig = new UserConfig();

                } else {
                    // Any other text is parsed by Gson into a UserConfig.
                    userConfig = gson.fromJson(configResponse.getJson(), UserConfig.class);
                }

                Log.d(logTag, "getConfigData().onResponse: userConfig: " + userConfig.toString());
                notifyObservers(PersonalUpdateEvent.CONFIG_DATA_GET, userConfig);
            }

            @Override
            public void onError(ApiError errorCode, Object... params) {
                notifyObservers(PersonalUpdateEvent.ERROR, errorCode);
            }
        }, new EmptyParams());

    }

    @Override
    public void setUserPassword(String newPassword, String oldPassword) {
        // PasswordParams sends the pair as [oldPassword, newPassword], in that order, even though
        // this method takes the new password first.
        requestManager.sendMessage(ServerMethods.USER_PASSWORD_UPDATE, new RequestListener() {
            @Override
            public void onResponse(Object... params) {
                notifyObservers(PersonalUpdateEvent.PASSWORD_SET);
            }

            @Override
            public void onError(ApiError errorCode, Object... params) {
                // Any server error is reported as PASSWORD_CHANGE_FAILED, and the server's own
                // error code is discarded.
                notifyObservers(PersonalUpdateEvent.ERROR, ApiError.PASSWORD_CHANGE_FAILED);
            }
        }, new PasswordParams(oldPassword, newPassword));
    }

    /**
     * Set personal avatar. When the server responds and status is true,
     * the path is stored as the personal image.
     *
     * @param imagePath --the path on the local device
     * @param status    --sent to the server as 1 or 0
     */
    @Override
    public void setPersonalAvatar(final String imagePath, final boolean status) {
        // The server is told the avatar outcome first, and the path is stored locally only after
        // it answers.
        requestManager.sendMessage(ServerMethods.PERSONAL_RESPONSE_ON_PIC_UPLOAD, new RequestListener() {
            @Override
            public void onResponse(Object... params) {
                // With status false a successful answer stores nothing and raises no event at all.
                if (status) {
                    setPersonalImage(new RepositoryCallback.OnRepositoryCallback() {
                        @Override
                        public void onSuccess() {
                            notifyObservers(PersonalUpdateEvent.PICTURE_UPLOADED);
                        }

                        @Override
                        public void onError(ApiError error) {
                            // A local storage failure and a server error both surface to listeners
                            // as IMAGE_UPLOADED_ERROR.
                            notifyObservers(PersonalUpdateEvent.ERROR, ApiError.IMAGE_UPLOADED_ERROR);
                        }
                    }, imagePath);
                }

            }

            @Override
            public void onError(ApiError errorCode, Object... params) {
                notifyObservers(PersonalUpdateEvent.ERROR, ApiError.IMAGE_UPLOADED_ERROR);
            }
        }, new AvatarParams(imagePath, status));

    }

    @Override
    public void avatarUpload(String imagePath, final ImageUploadCallback callback) {

        //check if there is wifi/3G connection and if there is connection to web socket
        if (connectionManager.isOnline() && requestManager.checkConnectionToServer()) {
            final File file = new File(imagePath);


            // The part is always labelled image/png, whatever the file actually contains.
            final MediaType mediaType = MediaType.parse("image/png");
            // Create request body
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("Filedata", file.getName(),
                            RequestBody.create(mediaType, file))
                    .build();

            //create url
            String imageUploadBaseUrl = Api.getContext().getResources()
                    .getString(R.string.image_upload_string,
                            getPersonalData().getHostname(),
                            mApiController.getAuthenticationManager().getGeneralInfo().getUserId(),
                            mApiController.getAuthenticationManager().getGeneralInfo().getSepa());


            //create the request
            Request request = new Request.Builder()
                    .url(imageUploadBaseUrl)
                    .post(requestBody)
                    .build();

            // A new OkHttpClient is built for each avatar upload instead of reusing one.
            OkHttpClient httpClient = new OkHttpClient();
            // Returns immediately; the callback methods below run on an OkHttp worker thread, and
            // this upload raises no PersonalUpdateEvent.
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(logTag, "onFailure() called with: call = [" + call + "], " +
                            "e = [" + e.getLocalizedMessage() + "]");

                    if (callback != null) {
                        callback.onError(ApiError.GENERIC_SERVER_ERROR);
                    }

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    Log.d(logTag, "onResponse() called with: call = [" +
                            call.request().url().toString() + "], " +
                            "response = [" + response.code() + " : " + response.message() + "]");
                    if (callback != null) {
                        if (response.code() == 200) { // Successfull upload
                            callback.onImageUploaded();

                        } else if (response.code() == 400) { // Unsuccessfull upload
                            callback.onError(ApiError.IMAGE_UPLOAD_FAIL);

                        } else {
                            // Every status other than 200 and 400, including 500, maps to
                            // GENERIC_SERVER_ERROR.
                            callback.onError(ApiError.GENERIC_SERVER_ERROR);
                        }
                    }

                    // Close the body
                    response.body().close();

                }

            });


        } else {
            //device is not connected to the wifi/3G or it's not connected to web socket
            if (callback != null)
                callback.onError(ApiError.NETWORK_NOT_CONNECTED);
        }


    }

    @Override
    public void populatePersonalData(final GetPersonalDataListener listener) {
        // Asks the roster manager for user data and stores what it returns as the logged-in
        // personal record.
        mApiController.getRosterManagerInternal().
                getUserDataInternal(new GetUserDataListener() {
                    @Override
                    public void onUserDataGet(User[] userList) {
                        // Only the first entry is used, so the array must hold at least one user.
                        User user = userList[0];
                        user.setIsLoggedIn(true);
                        // Unlike setUserData, storing here raises no USER_DATA_SET event; only the
                        // listener is told.
                        userRepository.addOrUpdatePersonalData(new RepositoryCallback.OnRepositoryCallback() {
                                                                   @Override
                                                                   public void onSuccess() {
                                                                       if (listener != null) {
                                                                           listener.onPersonalDataGet();
                                                                       }
                                                                   }

                                                                   @Override
                                                                   public void onError(ApiError error) {
                                                                       if (listener != null) {
                                                                           listener.onError(error);
                                                                       }
                                                                   }
                                                               }, user
                        );
                    }

                    @Override
                    public void onError(ApiError errorCode) {
                        if (listener != null) {
                            listener.onError(errorCode);
                        }
                    }
                });
    }

    @Override
    public User getPersonalData() {
        return userRepository.getPersonalData();
    }

    @Override
    public void notifyObservers(final PersonalUpdateEvent event,
                                final Object... data) {
        // Each event, whichever thread raised it, is delivered to every subscriber in turn on the
        // main thread.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // data[0] is cast per event: UserConfig for CONFIG_DATA_GET, String for
                // PICTURE_UPLOADED_AND_READY and ApiError for ERROR; the other events ignore data.
                for (PersonalListener listener : mSubscriberList) {
                    switch (event) {
                        case CONFIG_DATA_GET:
                            listener.onConfingData((UserConfig) data[0]);
                            break;
                        case PASSWORD_SET:
                            listener.onPasswordSet();
                            break;
                        case PICTURE_UPLOADED:
                            listener.onPictureUpload();
                            break;
                        case PICTURE_UPLOADED_AND_READY:
                            listener.onPictureUploadAndReady((String) data[0]);
                            break;
                        case USER_DATA_SET:
                            listener.onUserDataSet();
                            break;
                        case USER_IMAGE_SET:
                            listener.onUserImageSet();
                            break;
                        case ERROR:
                            listener.onError((ApiError) data[0]);
                            break;
                    }

                }


            }
        });
    }

    @Override
    public void notificationReceived(Object... params) {
        // params[0] is the notification method name and params[1] its payload, which the response
        // helpers read as an Object array whose first element is a JSONArray.
        if (ServerMethods.PERSONAL_ON_PIC_UPLOAD.equals(params[0])) {
            PictureUploadResponse response = new PictureUploadResponse(params[1]);
            try {
                String imagePath = response.getImagePath();
                // The new path goes to listeners only; it is not stored in the repository here.
                notifyObservers(PersonalUpdateEvent.PICTURE_UPLOADED_AND_READY, imagePath);
            } catch (JSONException e) {
                Log.d(logTag, "notificationReceived error :" + e.getLocalizedMessage());
            }
        } else if (ServerMethods.ON_USER_DATA.equals(params[0])) {
            UserIdResponse response = new UserIdResponse(params[1]);
            try {
                final int userId = response.getUserId();
                // Only an update for the logged-in user's own id triggers a refetch; notifications
                // about other users are ignored.
                if (userId == getPersonalData().getId()) {

                    //get personal user from the roster
                    mApiController.getRosterManagerInternal()
                            .getUserDataInternal(new GetUserDataListener() {
                                @Override
                                public void onUserDataGet(User[] users) {
                                    //after getting updated user data from the server
                                    //change personal data in db and make notifyObservers
                                    User user = users[0];
                                    // Going through setUserData with a non-null callback makes it
                                    // raise USER_DATA_SET; the empty callback exists to enable
                                    // that event.
                                    setUserDataInternal(new OnUserDataSetCallback() {
                                                            @Override
                                                            public void onSuccess() {

                                                            }

                                                            @Override
                                                            public void onError(ApiError error) {

                                                            }
                                                        }
                                            , user);


                                }

                                // A failed refetch is dropped, and the stored data stays as it
                                // was.
                                @Override
                                public void onError(ApiError errorCode) {

                                }
                            });
                }
            } catch (JSONException e) {
                Log.d(logTag, "notificationReceived error :" + e.getLocalizedMessage());
            }
        }

    }

    /**
     * The internal-interface methods delegate to the public ones, so both interfaces share one
     * implementation.
     */
    @Override
    public User getPersonalDataInternal() {
        return getPersonalData();
    }

    @Override
    public void setUserDataInternal(OnUserDataSetCallback callback, User data) {
        setUserData(callback, data);
    }

    /**
     * Delegates to the repository; setPersonalAvatar calls it after the server confirms the
     * upload.
     */
    public void setPersonalImage(RepositoryCallback.OnRepositoryCallback callback, String path) {
        userRepository.setPersonalImage(callback, path);
    }

    /**
     * Events passed to notifyObservers; each one maps to a single PersonalListener method.
     */
    protected enum PersonalUpdateEvent {
        PICTURE_UPLOADED,
        PICTURE_UPLOADED_AND_READY,
        USER_DATA_SET,
        CONFIG_DATA_GET,
        PASSWORD_SET,
        USER_IMAGE_SET,
        ERROR
    }

    class PasswordParams implements ParamsInterface {
        String oldPassword;
        String newPassword;

        PasswordParams(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;

        }

        @Override
        public JSONArray getParams() {
            JSONArray result = new JSONArray();
            // The server reads these by position, so the old password must go first.
            result.put(oldPassword);
            result.put(newPassword);
            return result;
        }
    }

    //response from the server for
    //getUserConfig
    class ConfigResponse {
        /**
         * Stays null when the array has no element 0 or it is null, because the JSONException is
         * only logged.
         */
        String json;

        ConfigResponse(Object[] params) {
            JSONArray jsonArray;
            // params[0] must be a JSONArray; any other type throws ClassCastException.
            jsonArray = (JSONArray) params[0];
            try {
                json = jsonArray.getString(0);
            } catch (JSONException e) {
                Log.d(logTag, "GetConfigDataResponseParams: error: " + e.getLocalizedMessage());
            }

        }

        public String getJson() {
            return json;
        }
    }

    class EmptyParams implements ParamsInterface {

        @Override
        public JSONArray getParams() {
            return new JSONArray();
        }
    }

    private class AvatarParams implements ParamsInterface {
        private String imagePath;
        private boolean status;

        AvatarParams(String imagePath, boolean status) {
            this.status = status;
            this.imagePath = imagePath;
        }

        @Override
        public JSONArray getParams() {
            JSONArray result = new JSONArray();
            // Status goes first as 1 or 0, then the path: true with "img.png" gives [1,
            // "img.png"].
            result.put(status ? 1 : 0);
            result.put(imagePath);
            return result;
        }
    }

    // Reads the image path from an onPicUpload notification
    private class PictureUploadResponse {
        private Object data;

        PictureUploadResponse(Object data) {
            this.data = data;
        }

        String getImagePath() throws JSONException {
            // Expects data to be an Object array whose first element is a JSONArray holding the
            // path at index 0.
            Object[] params = (Object[]) data;
            JSONArray jsonArray = (JSONArray) params[0];
            return jsonArray.getString(0);
        }
    }

    // Reads the user id from an onUserData notification
    private class UserIdResponse {
        private Object data;

        UserIdResponse(Object data) {
            this.data = data;
        }

        int getUserId() throws JSONException {
            Object[] params = (Object[]) data;
            JSONArray jsonArray = (JSONArray) params[0];
            // getInt also accepts a numeric string, and it throws JSONException when index 0 is
            // missing or not a number.
            return jsonArray.getInt(0);
        }
    }

}
