/*
 * Login screen that gathers a username and password, checks them locally and hands them to the
 * library's authentication manager, which reports back through a listener. Login is allowed only
 * after the terms-of-service flag is stored in shared preferences, and that flag is read both when
 * the screen is built and again on each login attempt. The listener is created in onCreate,
 * subscribed in onResume and unsubscribed in onPause, so results only arrive between those calls.
 * A successful login, or finding the user already logged in on resume, replaces this screen with
 * the main activity.
 */
package io.summa.coligo.messenger.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.KeyboardHelper;
import io.summa.lib.Api;
import io.summa.lib.authentication.AuthenticationListenerAdapter;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.SharedPreferencesManager;
import io.summa.lib.model.realm.General;
import io.summa.lib.model.realm.User;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = LoginActivity.class.toString();

    private Api mApi;
    private CheckBox mRememberMe;
    private CheckBox mToS;
    private TextView mTermsText;
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private CoordinatorLayout mCoordinatorLayout;
    private TextInputLayout mInputUsername;
    private TextInputLayout mInputPassword;
    private RelativeLayout mDisclaimerHolder;
    private Button mSignInButton;
    /**
     * Built once in onCreate and reused by each onResume/onPause pair, so the same instance is
     * subscribed and unsubscribed.
     */
    private AuthenticationListenerAdapter mAuthenticationListenerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mApi = LibService.getApiInstance();
        // Runs before the version check below so the listener exists even when setup returns
        // early, since onResume and onPause use it regardless.
        createAuthenticationListener();
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.clLoginCoordinator);
        mUsernameView = (AutoCompleteTextView) findViewById(R.id.username);
        mRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);
        mInputUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        mInputPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.rlProgressHolder);
        mPasswordView = (EditText) findViewById(R.id.password);
        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mToS = (CheckBox) findViewById(R.id.cbDisclaimer);
        mDisclaimerHolder = (RelativeLayout) findViewById(R.id.rlDisclaimerHolder);
        mTermsText = (TextView) findViewById(R.id.tvTermsofservice);


        // On versions below Lollipop the form is hidden and none of the listeners below are
        // attached; onResume still runs and can still forward an already logged-in user.
        if (checkAndroidVersion()) {
            return;
        }

        // Registered before the box is set from saved state below, so if that setChecked call
        // changes the box's state, this listener fires and writes the same value back to the
        // authentication manager.
        mRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApi.getAuthenticationManager().setRememberMe(isChecked);
            }
        });

        // Once accepted, the terms row is hidden for good; otherwise the box starts unchecked and
        // the stored flag, not the box itself, is what attemptLogin later checks.
        if (Api.getSharedPreferences().getBooleanSharedPreference(
                SharedPreferencesManager.PREF_DISCLAIMER, false)) {
            mDisclaimerHolder.setVisibility(View.GONE);
        } else {
            mToS.setChecked(false);
            mTermsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisclaimer();
                }
            });

            // Each toggle is persisted at once, so unchecking withdraws acceptance and blocks the
            // next login attempt.
            mToS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Api.getSharedPreferences().setSharedPreference(
                                SharedPreferencesManager.PREF_DISCLAIMER, true);
                    } else {
                        Api.getSharedPreferences().setSharedPreference(
                                SharedPreferencesManager.PREF_DISCLAIMER, false);
                    }
                }
            });
        }

        if (mApi.getAuthenticationManager().getGeneralInfo().getRememberMe()) {
            mRememberMe.setChecked(true);
        } else {
            mRememberMe.setChecked(false);
        }

        if (mUsernameView != null) {
            mUsernameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only a non-empty username is validated on Next, so moving past a blank field
                    // shows no error; returning false leaves the default Next handling in place.
                    if (actionId == R.id.username || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (!mUsernameView.getText().toString().isEmpty()) {
                            validateUsername(mUsernameView.getText().toString());
                        }
                    }
                    return false;
                }
            });
        }

        if (mPasswordView != null) {
            mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Returning true consumes the Done action once login has been attempted, while
                    // other actions fall through to default handling.
                    if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (mSignInButton != null) {
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });
        }

        // Runs after the remember-me box is set, filling the fields from the saved credentials
        // only when remember-me is stored as on.
        populateLoginForm();

        Bundle bundle = this.getIntent().getExtras();
        // Only the presence of an "error" extra matters; its text is not shown, and a generic
        // message is displayed instead.
        if (bundle != null && bundle.getString("error") != null) {
            showErrorSnackbar(getString(R.string.error_whole_logging_in), Snackbar.LENGTH_LONG);
        }
    }

    private void showDisclaimer() {
        final Intent intent = new Intent(LoginActivity.this, DisclaimerActivity.class);
        startActivity(intent);
    }

    private void populateLoginForm() {
        General general = mApi.getAuthenticationManager().getGeneralInfo();
        if (general.getRememberMe()) {
            if (mUsernameView != null) {
                mUsernameView.setText(general.getSavedUsername());
            }
            if (mPasswordView != null) {
                mPasswordView.setText(general.getSavedPassword());
            }
        }
    }

    // identify the user in crash reports
    private void logUser() {
        User personal = mApi.getPersonalManager().getPersonalData();
        // Appending an empty string turns the id into the String the crash reporter expects.
        Crashlytics.setUserIdentifier(personal.getId() + "");
        Crashlytics.setUserEmail(personal.getEmail());
        Crashlytics.setUserName(personal.getFirstName());
    }

    private void createAuthenticationListener() {
        // Success logs a login event, tags crash reports with the user and leaves for the main
        // screen; failure logs a failed event, restores the form and shows the error code and
        // description through the format string.
        mAuthenticationListenerAdapter = new AuthenticationListenerAdapter() {
            @Override
            public void onLoginInProgress() {
                super.onLoginInProgress();
                showProgress(true);
            }

            @Override
            public void onSuccessfulLogin() {
                super.onSuccessfulLogin();
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));
                logUser();
                startMainActivity();
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
                showProgress(false);
                showErrorSnackbar(String.format(
                        getString(R.string.api_error_string), error.getCode(), error.getDescription()),
                        Snackbar.LENGTH_LONG);
            }
        };
    }

    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return to login.
        finish();
    }

    /**
     * Returns true when the device is too old, which tells onCreate to stop before wiring the
     * form.
     */
    private boolean checkAndroidVersion() {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUsernameView.setVisibility(View.GONE);
            mRememberMe.setVisibility(View.GONE);
            mInputUsername.setVisibility(View.GONE);
            mInputPassword.setVisibility(View.GONE);
            mPasswordView.setVisibility(View.GONE);
            mSignInButton.setVisibility(View.GONE);
            TextView notSupported = (TextView) findViewById(R.id.not_supported);
            notSupported.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * Steps run in a fixed order: hide the keyboard, refuse if terms are not accepted, clear old
     * warnings, then validate. Because && short-circuits, the password is checked only if the
     * username passes; for example "abc" fails the length check, the password gets no error and
     * logIn is never called. The username is trimmed but the password is sent exactly as typed.
     */
    private void attemptLogin() {
        KeyboardHelper.hideKeyboard(LoginActivity.this, this.getCurrentFocus());
        if (!Api.getSharedPreferences().getBooleanSharedPreference(
                SharedPreferencesManager.PREF_DISCLAIMER, false)) {
            showErrorSnackbar(getString(R.string.tosError), Snackbar.LENGTH_LONG);
            return;
        }

        mUsernameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.username, 0, 0, 0);
        mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);

        mInputUsername.setError(null);
        mInputPassword.setError(null);

        String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        if (validateUsername(username) && validatePassword(password)) {
            mApi.getAuthenticationManager().logIn(username, password);
        }
    }

    private void showErrorSnackbar(String text, int length) {
        // Guards against the coordinator missing from the layout, in which case the message is
        // silently dropped.
        if (mCoordinatorLayout != null) {
            Snackbar.make(mCoordinatorLayout, text, length).show();
        }
    }

    private void showProgress(final boolean show) {
        // Both branches end with the same visibility: form hidden and progress shown while a login
        // is running, and the reverse otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        // The pulsing animation is started and stopped together with the progress view so it only
        // runs while visible.
        if (show) {
            ((PulsatorLayout) findViewById(R.id.login_progress)).start();
        } else {
            ((PulsatorLayout) findViewById(R.id.login_progress)).stop();
        }
    }

    /**
     * Clears any earlier warning first so a field that now passes shows no stale icon or error.
     * Fewer than six characters fails: "abcde" (5) fails and takes focus, "abcdef" (6) passes.
     * Disabling the error on success also collapses the space the error text used.
     */
    private boolean validateUsername(final String username) {
        boolean result = false;

        mUsernameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.username, 0, 0, 0);
        mInputUsername.setError(null);

        if (username.length() < 6) {
            Log.d(TAG, "attemptLogin() username.length() < 6");
            mUsernameView.requestFocus();
            mUsernameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_24dp, 0, 0, 0);
            mInputUsername.setError(getString(R.string.error_username_length));
        } else {
            Log.d(TAG, "attemptLogin() username.length() > 6");
            mInputUsername.setErrorEnabled(false);
            result = true;
        }
        return result;
    }

    /**
     * Only an empty password fails; any single character passes, so length is not checked here
     * despite the error message used.
     */
    private boolean validatePassword(final String password) {
        boolean result = false;

        mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
        mInputPassword.setError(null);

        if (TextUtils.isEmpty(password)) {
            Log.d(TAG, "attemptLogin() TextUtils.isEmpty(password)");
            mPasswordView.requestFocus();
            mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_24dp, 0, 0, 0);
            mInputPassword.setError(getString(R.string.error_password_length));
        } else {
            Log.d(TAG, "attemptLogin() !TextUtils.isEmpty(password)");
            mInputPassword.setErrorEnabled(false);
            result = true;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called: is logged in = " + mApi.getAuthenticationManager().isLoggedIn());

        // Subscribing comes before the logged-in check, so the listener is attached for any login
        // started from this screen; an existing session skips the form and goes straight to the
        // main screen.
        mApi.getAuthenticationManager().subscribe(mAuthenticationListenerAdapter);
        if (mApi.getAuthenticationManager().isLoggedIn()) {
            startMainActivity();
            Log.d(TAG, "onResume: start main activity");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the subscribe in onResume so each resume adds the listener once and each pause
        // removes it.
        mApi.getAuthenticationManager().unsubscribe(mAuthenticationListenerAdapter);
    }

}
