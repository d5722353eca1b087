/*
 * Integer request codes that tag requests so their results can be told apart; VideoProviderHelper
 * starts its camera screen with VIDEO_REQUEST_INTENT (410).
 */
package io.summa.lib.utils.mediaprovider;

public class RequestCodes {

    public final static int EXIT_REQUEST = 10;
    public final static int CAMERA_REQUEST_CODE = 100;
    public final static int GALLERY_REQUEST_CODE = 110;
    public final static int AUDIO_REQUEST_CODE = 200;
    public final static int LOCATION_REQUEST_CODE = 300;
    public final static int VIDEO_REQUEST_CODE = 400;
    public final static int VIDEO_REQUEST_INTENT = 410;
    public final static int ADD_USER_REQUEST = 500;

}
