/*
 * Lets a user set a new password using an email and auth code passed in the fragment arguments.
 * onViewCreated reads those arguments, and onResume, which runs after it, closes the activity when
 * either is empty or otherwise shows the email. Continue runs submitForm, which validates both
 * password fields before updatePassword sends email, password, auth code, app id and device id to
 * the auth service. Success restarts ActivityPrincipal with the email and password as extras;
 * failure re-enables the form.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.Personalizer;
import app.config.AppConstants;
import api.ApiCallback;
import app.ui.ViewUtils;
import app.util2.BundleUtils;
import app.util2.MediaUiUtils;
import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityPrincipal;
import com.weldavia.client.services.ApiServices;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordUpdateFragment extends Fragment {
    private View progressView;
    /**
     * Taken from the "email" argument, not from emailField; this value is what gets sent, so text
     * typed into the email field does not reach the request.
     */
    private String email;
    private Button continueButton;
    /**
     * Taken from the "auth_code" argument; an empty value makes onResume close the activity.
     */
    private String authCode;

    private TextInputLayout emailLayout;
    private EditText emailField;

    private TextInputLayout passwordLayout;
    private EditText passwordField;

    private TextInputLayout confirmPasswordLayout;
    private EditText confirmPasswordField;

    private void submitForm() {
        ViewUtils.hideKeyboard(getActivity());
        // reset errors.
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);

        String password = passwordField.getText().toString();
        String password2 = confirmPasswordField.getText().toString();

        boolean valid = true;
        String errorText;
        errorText = getString(R.string.error_field_required);
        // &= keeps the second call running even when the first fails, so both empty fields get
        // their required error at once.
        valid &= MediaUiUtils.validateTextInputWithLimit(passwordLayout, password, errorText, null);
        valid &= MediaUiUtils.validateTextInputWithLimit(confirmPasswordLayout, password2, errorText, null);

        // Check for a valid password, if successfully filled
        if (valid && !isValidPassword(password)) {
            errorText = getString(R.string.error_invalid_password);
            passwordLayout.setError(errorText);
            valid = false;
        }

        if (valid && !isValidPassword(password2)) {
            errorText = getString(R.string.error_invalid_password);
            confirmPasswordLayout.setError(errorText);
            valid = false;
        }

        // A mismatch is reported on the confirmation field; "secret1" and "secret2" both pass the
        // length checks but fail here.
        if (valid && !password.equals(password2)) {
            errorText = getString(R.string.error_password_mismatch);
            confirmPasswordLayout.setError(errorText);
            valid = false;
        }

        if (valid) {
            if (Personalizer.getInstance().hasDeviceId()) {
                updatePassword(email, password, authCode);
            } else {
                MediaUiUtils.showToast(getActivity(), getString(R.string.device_not_ready));
            }
        }
    }

    private void updatePassword(final String email, final String password, String authCode) {
        MediaUiUtils.swapViews(progressView, continueButton);
        // Only the two password fields are disabled; the email sent comes from the arguments.
        setFormEnabled(false);
        long appId = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        ApiServices.getAuthService().passwordUpdate(email, password, authCode, appId, deviceId).enqueue(new ApiCallback() {

            @Override
            public void onError(String error) {
                if (isAdded()) {
                    setFormEnabled(true);
                    MediaUiUtils.swapViews(continueButton, progressView);
                    MediaUiUtils.postViewToast(continueButton, error);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (isAdded()) {
                    Activity activity = getActivity();
                    MediaUiUtils.showToast(activity, getString(R.string.password_updated_correctly));
                    Intent intent = new Intent(activity, ActivityPrincipal.class);
                    // Starts ActivityPrincipal with CLEAR_TOP and CLEAR_TASK set, passing the
                    // email and new password as extras under "email" and "password"; the current
                    // activity then finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("email", email);
                    bundle.putString("password", password);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    activity.finish();
                }
            }

        });
    }

    private boolean isValidPassword(String password) {
        // Needs more than four characters: "abcd" fails, "abcde" passes; no other rule applies.
        return password.length() > 4;
    }

    public static Fragment newInstance(Bundle params) {
        PasswordUpdateFragment fragment = new PasswordUpdateFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public void setFormEnabled(boolean enabled) {
        passwordField.setEnabled(enabled);
        confirmPasswordField.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_update, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated has already read the arguments when this runs; with missing data the whole
        // activity is finished, not only this fragment.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(authCode)) {
            Activity activity = getActivity();
            MediaUiUtils.showToast(activity, "Invalid auth code");
            activity.finish();
        } else {
            emailField.setText(email);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(R.id.progress);
        emailLayout = (TextInputLayout) view.findViewById(R.id.layout_email);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.layout_password);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.layout_password2);

        emailField = (EditText) view.findViewById(R.id.email);
        passwordField = (EditText) view.findViewById(R.id.password);
        confirmPasswordField = (EditText) view.findViewById(R.id.password2);
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Any editor action on the confirmation field only hides the keyboard; returning
                // true consumes it, so submitting still needs the continue button.
                ViewUtils.hideKeyboard(getActivity());
                return true;
            }
        });
        // Restricts which characters can be typed into the first password field; the confirmation
        // field gets no filter.
        InputFilter filter = new LoginFilter.PasswordFilterGMail();
        passwordField.setFilters(new InputFilter[]{filter});
        continueButton = (Button) view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        // onResume depends on these two values being set here.
        Bundle params = getArguments();
        authCode = BundleUtils.getString("auth_code", params);
        email = BundleUtils.getString("email", params);
    }

}
