/*
 * Handles email and password login, with optional social logins, and hands the result to the host
 * listener. attemptLogin clears earlier errors and checks both fields for presence and format;
 * only then does loginWithCredentials lock the fields, show progress and call the user store. On
 * failure the form is restored, and the host is either asked for the activation flow or the error
 * appears as a toast. Arguments can prefill both fields, and a valid personalization switches the
 * screen to join-team wording.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weldavia.ui.EditTextBackable;
import com.weldavia.ui.ViewLoginSocials;
import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputLayout;

import auth.UserInfo;
import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.util2.ErrorClearWatcher;
import app.util2.BundleUtils;
import app.util2.MediaUiUtils;
import app.config.AppConstants;
import host.AuthHostListener;
import auth.AccountCallback;
import auth.UserStore;
import app.ui.ViewUtils;

public class LoginFragment extends Fragment implements EditTextBackable.OnImeBackListener, View.OnFocusChangeListener {

    private Button loginButton;
    private Button recoverButton;
    private EditTextBackable emailField;
    private EditTextBackable passwordField;
    private TextView homeText;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private View progressView;
    private View emailHint;
    private ViewLoginSocials socialLogins;
    private AuthHostListener listener;

    /**
     * Validation runs in a fixed order so each field shows only its first problem: email presence,
     * then email pattern, then password presence, then password length.
     */
    private void attemptLogin() {
        emailLayout.setError(null);
        passwordLayout.setError(null);
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        final String messageRequired = getString(R.string.error_field_required);
        boolean isEmailValid = MediaUiUtils.validateTextInputWithLimit(emailLayout,
                email, messageRequired, null);
        // The pattern check is skipped when the presence check has already failed, so the required
        // message is not replaced.
        if (isEmailValid && !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            isEmailValid = false;
        }
        // The &= operator always evaluates the password check, even after an email failure, so
        // both fields show their errors together.
        isEmailValid &= MediaUiUtils.validateTextInputWithLimit(passwordLayout,
                password, messageRequired, null);
        // The length check runs only when every check before it has passed.
        if (isEmailValid && !isValidPassword(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            isEmailValid = false;
        }
        if (isEmailValid) {
            ViewUtils.hideKeyboard(getActivity());
            // Login needs the device id; without it the user gets a not-ready toast and the form
            // stays editable.
            if (Personalizer.getInstance().hasDeviceId()) {
                loginWithCredentials(email, password);
            } else {
                MediaUiUtils.showToast(getActivity(), getString(R.string.device_not_ready));
            }
        }
    }

    private void loginWithCredentials(final String email, String password) {
        // Swaps in the progress view for the login button and disables both fields until the
        // callback arrives.
        MediaUiUtils.swapViews(progressView, loginButton);
        setFormEnabled(false);
        long appId = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        UserStore.getInstance().login(email, password, appId,
                deviceId, new AccountCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // Success leaves the fields disabled and only notifies the host.
                        if (listener != null) {
                            listener.onAccountConnected(userInfo.uid, email);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error, UserInfo userInfo) {
                        if (isAdded()) {
                            setFormEnabled(true);
                            MediaUiUtils.swapViews(loginButton, progressView);
                            if (listener != null) {
                                listener.scheduleHideSystemUi();
                            }
                            // Error code 2505 sends the user to the host's activation screen with
                            // the entered email instead of showing a toast; every other code shows
                            // the message.
                            if (errorCode == 2505) {
                                if (listener != null) {
                                    listener.showLoginActivation(email,
                                            homeText, emailHint,
                                            loginButton, emailLayout);
                                }
                            } else {
                                MediaUiUtils.postViewToast(loginButton, error);
                            }
                        }
                    }
                });
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts five or more characters: "abcd" fails and "abcde" passes.
     */
    private boolean isValidPassword(String password) {
        return password.length() > 4;
    }

    public static LoginFragment newInstance(Bundle bundle) {
        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only the two text fields are toggled here; the buttons keep their enabled state.
     */
    public void setFormEnabled(boolean enabled) {
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As on the home screen, results reach the social-login view only when the feature is on
        // and no personalization is valid yet.
        if (FeatureFlags.TimingFlags.socialLoginsEnabled && !Personalizer.getInstance().isValid()) {
            socialLogins.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHostListener) {
            listener = (AuthHostListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_principal_login, container, false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (listener != null) {
            listener.setToolbarVisible(!hasFocus);
        }
    }

    @Override
    public void onResume() {
        // The top button depends on whether a personalization is already valid: an exit button
        // when it is, a back button otherwise.
        if (Personalizer.getInstance().isValid()) {
            listener.showExitButton();
        } else {
            listener.showBackButton();
        }
        // With analytics on, social logins are hidden; otherwise they are set up again on every
        // resume when their flag is enabled.
        if (FeatureFlags.analyticsEnabled) {
            socialLogins.setVisibility(View.GONE);
        } else if (FeatureFlags.TimingFlags.socialLoginsEnabled) {
            socialLogins.setup(this, listener, loginButton, loginButton);
            socialLogins.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onImeBack(EditTextBackable editText, String text) {
        if (listener != null) {
            listener.scheduleHideSystemUi();
            listener.setToolbarVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        recoverButton = view.findViewById(R.id.text_recover);
        homeText = view.findViewById(R.id.text_home);
        emailHint = view.findViewById(R.id.hint_email);
        emailLayout = view.findViewById(R.id.layout_email);
        passwordLayout = view.findViewById(R.id.layout_password);
        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);
        socialLogins = view.findViewById(R.id.view_social_logins);

        // The password field's editor action submits the form; the equality check limits this to
        // that field.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                if (view.equals(passwordField)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Restricts the characters that can be typed into the password with the platform's GMail
        // password filter.
        passwordField.setFilters(
                new InputFilter[]{new LoginFilter.PasswordFilterGMail()});

        loginButton = view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPasswordReset(homeText, emailHint, loginButton, emailLayout);
            }
        });

        emailField.setOnImeBackListener(this);
        passwordField.setOnImeBackListener(this);

        emailField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);

        // Prefills the fields from optional arguments; each field is set only when its value is
        // present.
        final Bundle arguments = getArguments();
        final String email = BundleUtils.getString("email", arguments);
        final String password = BundleUtils.getString("password", arguments);
        if (email != null) {
            emailField.setText(email);
        }
        if (password != null) {
            passwordField.setText(password);
        }

        // Error-clearing watchers are added after prefilling, so setting the text above does not
        // trigger them.
        emailField.addTextChangedListener(new ErrorClearWatcher(emailLayout));
        passwordField.addTextChangedListener(new ErrorClearWatcher(passwordLayout));

        // A touch on the background dismisses the keyboard on the down event; returning false lets
        // the touch pass on to other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(getContext());
                }
                if (listener != null) {
                    listener.scheduleHideSystemUi();
                }
                return false;
            }
        });

        // When a personalization is already valid, the button and title switch to the join-team
        // wording with the personalization name.
        if (Personalizer.getInstance().isValid()) {
            loginButton.setText(R.string.button_join_team);
            homeText.setText(getString(R.string.text_login_personalized,
                    Personalizer.getInstance().getPersonalizationName()));
        }
    }
}
