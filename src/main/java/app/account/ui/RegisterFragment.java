/*
 * Collects first name, last name, email and password for a new account, checks them locally and
 * submits them through UserStore, reporting the outcome to the host activity through
 * AuthHostListener. onViewCreated binds the fields, adds error-clearing watchers and focus and
 * keyboard-back listeners, and pre-fills values from the fragment arguments. Both the register
 * button and the password field's editor action call attemptRegister, which calls register only
 * when every check passes and a device id exists. While a request is pending the progress view
 * replaces the button and the fields are disabled. An "auth_code" argument locks the email field
 * and, on success, sends the host to login instead of activation.
 */
package app.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.config.AppConstants;
import host.AuthHostListener;
import app.log.Log2;
import auth.UserInfo;
import app.ui.ViewUtils;
import app.util2.BundleUtils;
import app.util2.ErrorClearWatcher;
import app.util2.MediaUiUtils;
import auth.AccountCallback;
import auth.UserStore;
import com.feelmatic.trial.R;
import com.weldavia.ui.EditTextBackable;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Registration fragment
 */
public class RegisterFragment extends Fragment implements EditTextBackable.OnImeBackListener, View.OnFocusChangeListener {

    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private EditTextBackable firstNameField;
    private EditTextBackable lastNameField;
    private EditTextBackable emailField;
    private EditTextBackable passwordField;
    private View formView;
    private View progressView;
    private View registerButton;
    private View homeText;
    private View termsText;
    private View privacyText;

    /**
     * Host activity, captured in onAttach only when it implements AuthHostListener; otherwise it
     * stays null, which is why most handlers test it before use.
     */
    private AuthHostListener listener;

    public RegisterFragment() { }

    /**
     * Uses an empty argument bundle, so no field is pre-filled and no auth code is present.
     */
    public static RegisterFragment createDefault() {
        return newInstance(new Bundle());
    }

    public static RegisterFragment newInstance(Bundle args) {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Toggles only the four text fields; the register button is hidden and shown separately
     * through swapViews in register and its callback.
     */
    public void setFormEnabled(boolean isEnabled) {
        emailField.setEnabled(isEnabled);
        passwordField.setEnabled(isEnabled);
        firstNameField.setEnabled(isEnabled);
        lastNameField.setEnabled(isEnabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHostListener) {
            listener = (AuthHostListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_principal_register, container, false);
    }

    @Override
    public void onPause() {
        ViewUtils.hideKeyboard(getActivity());
        super.onPause();
    }

    /**
     * Shared by all four fields: the host toolbar is hidden while a field gains focus and shown
     * again when a field loses it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(listener != null) {
            listener.setToolbarVisible(hasFocus == false);
        }
    }

    /**
     * Asks the host to show its back button each time the fragment resumes.
     */
    @Override
    public void onResume() {
        listener.showBackButton();
        super.onResume();

    }

    /**
     * Dismissing the keyboard with back does not by itself move focus, so onFocusChange would not
     * run; the toolbar is restored here instead, and system UI hiding is scheduled.
     */
    @Override
    public void onImeBack(EditTextBackable ctrl, String text) {
        if(listener != null) {
            listener.scheduleHideSystemUi();
            listener.setToolbarVisible(true);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        formView = view.findViewById(R.id.form);
        progressView = view.findViewById(R.id.progress);

        homeText = view.findViewById(R.id.text_home);
        termsText = view.findViewById(R.id.text_terms);
        privacyText = view.findViewById(R.id.text_privacy);

        firstNameLayout = view.findViewById(R.id.layout_first_name);
        lastNameLayout = view.findViewById(R.id.layout_last_name);
        emailLayout = view.findViewById(R.id.layout_email);
        passwordLayout = view.findViewById(R.id.layout_password);

        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);
        firstNameField = view.findViewById(R.id.first_name);
        lastNameField = view.findViewById(R.id.last_name);

        // Adding clear error listeners using utility class
        emailField.addTextChangedListener(new ErrorClearWatcher(emailLayout));
        passwordField.addTextChangedListener(new ErrorClearWatcher(passwordLayout));
        firstNameField.addTextChangedListener(new ErrorClearWatcher(firstNameLayout));
        lastNameField.addTextChangedListener(new ErrorClearWatcher(lastNameLayout));

        // The fragment itself handles focus and keyboard-back events for every field, so the
        // toolbar logic lives in onFocusChange and onImeBack.
        emailField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        firstNameField.setOnFocusChangeListener(this);
        lastNameField.setOnFocusChangeListener(this);

        emailField.setOnImeBackListener(this);
        passwordField.setOnImeBackListener(this);
        firstNameField.setOnImeBackListener(this);
        lastNameField.setOnImeBackListener(this);

        // On the first touch of a gesture on the form background the keyboard is hidden; returning
        // false leaves the event to the form's normal handling.
        formView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(getContext());
                    if(listener != null)
                        listener.scheduleHideSystemUi();
                }
                return false;
            }
        });


        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.showInfo(getString(R.string.terms_conditions), R.raw.terms);
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.showInfo(getString(R.string.privacy), R.raw.privacy);
            }
        });

        // Submits from the keyboard. A hardware Enter key-down, or an action id of NONE, GO, SEND,
        // DONE or TYPE_NULL, calls attemptRegister and consumes the event. Other actions, such as
        // NEXT, return false so the default handling still runs.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                Log2.debug("FragmentRegister", "onEditorAction " +
                        (keyEvent != null ? keyEvent.getKeyCode() : "NONE") + " " + id);

                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN) ||
                     id == EditorInfo.IME_ACTION_NONE ||
                     id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_SEND ||
                     id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.TYPE_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        // Replaces any filters on the password field with LoginFilter.PasswordFilterGMail, which
        // drops characters that filter does not accept as they are typed.
        passwordField.setFilters(new InputFilter[] {new LoginFilter.PasswordFilterGMail()});

        registerButton = view.findViewById(R.id.button_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });


        // Fill in fields from bundle arguments if available
        Bundle args = getArguments();
        // Each key is read through BundleUtils; a null result leaves that field's current text as
        // it is.
        String firstName = BundleUtils.getString("first_name", args);
        String lastName = BundleUtils.getString("last_name", args);
        String email = BundleUtils.getString("email", args);
        String auth_code = BundleUtils.getString("auth_code", args);

        if (firstName != null) firstNameField.setText(firstName);
        if (lastName != null) lastNameField.setText(lastName);
        if (email != null) emailField.setText(email);

        // With an auth code the email is fixed: the field is disabled, cannot take focus, and gets
        // IME_ACTION_DONE. The same code is read again in register, where it decides where success
        // leads.
        if(auth_code != null) {
            emailField.setEnabled(false);
            emailField.setFocusable(false);
            emailField.setFocusableInTouchMode(false);
            emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

    }





    // Using MediaUiUtils for input layout validation
    private void attemptRegister() {
        // Clear previous errors
        firstNameLayout.setError(null);
        lastNameLayout.setError(null);
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Errors were cleared first so each attempt shows only its own findings; the texts are
        // then read as typed, without trimming.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();

        String requiredField = getString(R.string.error_field_required);

        // cancel accumulates with |= so every required field is checked and marked, even after an
        // earlier one fails. Each helper call signals a failure by returning false; for example,
        // empty first and last names both show the required error in one attempt.
        boolean cancel = false;

        // Check for required fields using helper
        cancel |= !MediaUiUtils.validateTextInputWithLimit(firstNameLayout, firstName, requiredField, null);
        cancel |= !MediaUiUtils.validateTextInputWithLimit(lastNameLayout, lastName, requiredField, null);
        cancel |= !MediaUiUtils.validateTextInputWithLimit(emailLayout, email, requiredField, null);

        // Email validation
        if (!cancel && !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        // Password validation
        cancel |= !MediaUiUtils.validateTextInputWithLimit(passwordLayout, password, requiredField, null);
        // Format checks run only when nothing failed before them. A malformed email is reported
        // only once all the name and email fields are filled, and a short password only after
        // everything else passes. For example, "abcd" fails at 4 characters while "abcde" passes.
        if (!cancel && !isValidPassword(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        if (!cancel) {
            ViewUtils.hideKeyboard(getActivity());

            // Registration needs the device id from Personalizer; without it a toast is shown and
            // the form stays editable so the user can retry.
            if(Personalizer.getInstance().hasDeviceId()) {
                register(firstName, lastName, email, password);
            } else {
                MediaUiUtils.showToast(getActivity(), getString(R.string.device_not_ready));
            }
        }
    }

    /**
     * Shows the progress view in place of the button and disables the fields before calling
     * UserStore; the callback below reverses both.
     */
    private void register(final String first, final String last,
                          final String email, final String password) {
        MediaUiUtils.swapViews(progressView, registerButton);

        setFormEnabled(false);

        long appId = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        long pollInterval = FeatureFlags.TimingFlags.networkId;
        // The auth code is read again from the arguments and captured by the callback, where it
        // chooses between login and activation.
        String auth_code = BundleUtils.getString("auth_code", getArguments());

        UserStore.getInstance().register(email, password, first, last,
                appId, deviceId, pollInterval, auth_code, new AccountCallback() {
            @Override
            public void onSuccess(UserInfo user) {

                // Views are touched only while the fragment is added, because the reply may arrive
                // after it has left its activity.
                if(isAdded()) {
                    MediaUiUtils.swapViews(registerButton, progressView);
                }

                if(listener != null) {
                    // With an auth code the host is told of a login using the returned uid;
                    // without one the host shows activation for the new email and names.
                    if(auth_code != null) {
                        listener.onLoginSuccess(user.uid, email, first, last);
                    } else {
                        listener.showRegisterActivation(email, first, last);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String description, UserInfo user) {
                // On failure the button returns, the fields are unlocked for correction, and the
                // server's description is passed to postViewToast with the button.
                if(isAdded()) {
                    MediaUiUtils.swapViews(registerButton, progressView);
                    setFormEnabled(true);
                    MediaUiUtils.postViewToast(registerButton, description);
                }
            }
        });
    }

    /**
     * Matches the platform EMAIL_ADDRESS pattern against the whole string, so leading or trailing
     * spaces make it fail.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts five or more characters, counted after the input filter has already removed any
     * rejected ones.
     */
    private boolean isValidPassword(String password) {
        return password.length() > 4;
    }
}
