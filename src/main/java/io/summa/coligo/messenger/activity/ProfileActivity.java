package io.summa.coligo.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.User;
import io.summa.lib.personal.ImageUploadCallback;
import io.summa.lib.personal.PersonalListener;
import io.summa.lib.personal.PersonalListenerAdapter;
import io.summa.lib.utils.CustomInitialDrawable;
import io.summa.lib.utils.mediaprovider.ImageProviderCallback;
import io.summa.lib.utils.mediaprovider.ImageProviderHelper;
import io.summa.lib.utils.mediaprovider.RequestCodes;

import java.io.File;

/**
 * Shows a user's avatar, name, presence, e-mail and SIP number. With "isPersonal" it shows the
 * own user, whose picture can be changed here (gallery, crop, upload); otherwise the roster user
 * with the id "userId". RESULT_OK tells the caller that the own data changed.
 */
public class ProfileActivity extends AppCompatActivity {

    public static final String IS_PERSONAL = "isPersonal";
    public static final String USER_ID = "userId";
    /**
     * The cropped picture is written here before it is uploaded.
     */
    private static final String AVATAR_FILE_NAME = "profile_avatar.png";

    private boolean mIsPersonal;
    private int mUserId;

    private ImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvPresence;
    private TextView mTvEmail;
    private TextView mTvSipPhone;
    private Button mBtnChangeAvatar;
    private ProgressBar mProgressBar;

    private ImageProviderHelper mImageProviderHelper;

    /**
     * The server tells of the own data changed (the new picture, after an upload): it is shown.
     */
    private PersonalListener mPersonalListener = new PersonalListenerAdapter() {
        @Override
        public void onUserDataSet() {
            onOwnDataChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mIsPersonal = getIntent().getBooleanExtra(IS_PERSONAL, false);
        mUserId = getIntent().getIntExtra(USER_ID, -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mIsPersonal ? R.string.activity_profile_title_personal : R.string.activity_profile_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mIvAvatar = (ImageView) findViewById(R.id.ivProfileAvatar);
        mTvName = (TextView) findViewById(R.id.tvProfileName);
        mTvPresence = (TextView) findViewById(R.id.tvProfilePresence);
        mTvEmail = (TextView) findViewById(R.id.tvProfileEmail);
        mTvSipPhone = (TextView) findViewById(R.id.tvProfileSipPhone);
        mBtnChangeAvatar = (Button) findViewById(R.id.btnChangeAvatar);
        mProgressBar = (ProgressBar) findViewById(R.id.pbProfileProgress);

        if (mIsPersonal) {
            mImageProviderHelper = new ImageProviderHelper(this);
            View.OnClickListener changeAvatar = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageProviderHelper.choosePhoto();
                }
            };
            mBtnChangeAvatar.setVisibility(View.VISIBLE);
            mBtnChangeAvatar.setOnClickListener(changeAvatar);
            mIvAvatar.setOnClickListener(changeAvatar);
            LibService.getApiInstance().getPersonalManager().subscribe(mPersonalListener);
        }

        showUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsPersonal) {
            LibService.getApiInstance().getPersonalManager().unsubscribe(mPersonalListener);
        }
    }

    /**
     * Reads the user again and shows it; a user that is not there closes the screen.
     */
    private void showUser() {
        User user = mIsPersonal
                ? LibService.getApiInstance().getPersonalManager().getPersonalData()
                : LibService.getApiInstance().getRosterManager().getUserDataById(mUserId);
        if (user == null) {
            finish();
            return;
        }

        mTvName.setText(user.getFirstName());
        BitmapHelper.setPresence(mIvAvatar, mTvPresence, user.getPresence());
        mTvEmail.setText(user.getEmail());
        mTvSipPhone.setText(user.getSipPhone());

        GlideApp.with(this)
                .load(user.getImageUrl())
                .placeholder(CustomInitialDrawable.builder()
                        .startConfig()
                        .isFullName()
                        .endConfig()
                        .buildRound(user.getFirstName()))
                .error(CustomInitialDrawable.builder()
                        .startConfig()
                        .isFullName()
                        .endConfig()
                        .buildRound(user.getFirstName()))
                .circleCrop()
                .into(mIvAvatar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // A cancelled pick or crop changes nothing.
            return;
        }
        if (requestCode == RequestCodes.GALLERY_REQUEST_CODE) {
            mImageProviderHelper.onChoosePhotoFromGalleryResult(data, true, new ImageProviderCallback() {
                @Override
                public void onImageReady(final String filepath, final boolean isTemporary) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCrop(filepath, isTemporary);
                        }
                    });
                }
            });
        } else if (requestCode == ProfileImageCropActivity.REQUEST_CODE_PROFILE_CROP) {
            String path = data != null && data.getStringExtra(ProfileImageCropActivity.EXPORT_PATH) != null
                    ? data.getStringExtra(ProfileImageCropActivity.EXPORT_PATH)
                    : getAvatarExportPath();
            uploadAvatar(path);
        }
    }

    private String getAvatarExportPath() {
        return new File(getCacheDir(), AVATAR_FILE_NAME).getAbsolutePath();
    }

    private void startCrop(String path, boolean isTemporary) {
        Intent intent = new Intent(this, ProfileImageCropActivity.class);
        intent.putExtra(ProfileImageCropActivity.PATH, path);
        intent.putExtra(ProfileImageCropActivity.EXPORT_PATH, getAvatarExportPath());
        intent.putExtra(ProfileImageCropActivity.IS_TEMPORARY, isTemporary);
        startActivityForResult(intent, ProfileImageCropActivity.REQUEST_CODE_PROFILE_CROP);
    }

    /**
     * The upload's callback comes on the HTTP client's thread.
     */
    private void uploadAvatar(String path) {
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnChangeAvatar.setEnabled(false);
        LibService.getApiInstance().getPersonalManager().avatarUpload(path, new ImageUploadCallback() {
            @Override
            public void onImageUploaded() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new picture shows once the server tells of the changed own data.
                        setResult(RESULT_OK);
                    }
                });
            }

            @Override
            public void onError(ApiError err) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAvatarError();
                    }
                });
            }
        });
    }

    private void onOwnDataChanged() {
        if (isFinishing()) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mBtnChangeAvatar.setEnabled(true);
        setResult(RESULT_OK);
        showUser();
    }

    private void onAvatarError() {
        mProgressBar.setVisibility(View.GONE);
        mBtnChangeAvatar.setEnabled(true);
        Toast.makeText(this, R.string.activity_profile_avatar_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
