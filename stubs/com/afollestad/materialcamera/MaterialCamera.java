// Stand-in for MaterialCamera (a video camera library, not served here): the builder the app calls; start() records through the system's video-capture intent (see CaptureActivity) into saveDir/fileName.mp4.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * The result reaches the caller's onActivityResult with the request code given to start():
 * RESULT_OK with the recording's file Uri as data, or RESULT_CANCELED. Options the system camera
 * has no counterpart for (the front camera, bit rates, frame rate, preferred height, camera switching, retry,
 * submit, labels, the portrait warning) are accepted and have no effect.
 */
public class MaterialCamera {

    private final Activity mActivity;
    private String mSaveDir;
    private String mFileName;
    private long mMaxFileSize = -1;
    private int mQualityProfile = 1;

    public MaterialCamera(Activity activity) {
        mActivity = activity;
    }

    public MaterialCamera saveDir(String saveDir) {
        mSaveDir = saveDir;
        return this;
    }

    public MaterialCamera fileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    public MaterialCamera maxAllowedFileSize(long size) {
        mMaxFileSize = size;
        return this;
    }

    /**
     * 0 asks the camera for low quality, any other value for high quality.
     */
    public MaterialCamera qualityProfile(int profile) {
        mQualityProfile = profile;
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean show) {
        return this;
    }

    public MaterialCamera allowChangeCamera(boolean allow) {
        return this;
    }

    public MaterialCamera videoEncodingBitRate(int rate) {
        return this;
    }

    public MaterialCamera audioEncodingBitRate(int rate) {
        return this;
    }

    public MaterialCamera videoFrameRate(int rate) {
        return this;
    }

    public MaterialCamera videoPreferredHeight(int height) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allow) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera labelConfirm(int label) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(mActivity, CaptureActivity.class);
        intent.putExtra(CaptureActivity.EXTRA_OUTPUT_PATH, new File(mSaveDir, mFileName + ".mp4").getAbsolutePath());
        intent.putExtra(CaptureActivity.EXTRA_SIZE_LIMIT, mMaxFileSize);
        intent.putExtra(CaptureActivity.EXTRA_HIGH_QUALITY, mQualityProfile != 0);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
