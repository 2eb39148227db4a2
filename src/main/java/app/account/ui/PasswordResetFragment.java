/*
 * Collects an email address, checks it, and asks the auth service to send a password-reset message
 * for it. Clicking continue runs submitEmail, which validates the field and checks that
 * Personalizer has a device id before requestPasswordReset enqueues the call; its callbacks either
 * restore the form or reveal the sent message. Focus, keyboard-back and touch handlers keep the
 * host's toolbar and system UI in step with the on-screen keyboard.
 */
package app.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.audio.Personalizer;
import app.config.AppConstants;
import host.AuthHostListener;
import api.ApiCallback;
import app.ui.ViewUtils;
import app.util2.MediaUiUtils;
import com.feelmatic.trial.R;
import com.weldavia.client.services.ApiServices;
import com.weldavia.ui.EditTextBackable;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordResetFragment extends Fragment implements EditTextBackable.OnImeBackListener, View.OnFocusChangeListener {

    private View progressView;
    private View continueButton;
    private View emailSentView;
    private TextInputLayout emailLayout;
    private EditTextBackable emailField;

    /**
     * Set in onAttach only when the host implements AuthHostListener and stays null otherwise,
     * which is why most handlers check it.
     */
    private AuthHostListener callback;

    private void submitEmail() {
        ViewUtils.hideKeyboard(getActivity());
        // reset errors.
        emailLayout.setError(null);
        String email = emailField.getText().toString();
        String errorText = getString(R.string.error_field_required);
        // The required-field check comes first and the address pattern is only tested once it
        // passes, so a blank field shows the required message rather than the invalid-address one.
        boolean valid = MediaUiUtils.validateTextInputWithLimit(emailLayout, email, errorText, null);
        // Check for a valid email
        if (valid && !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        if (valid) {
            // A valid address is not sent without a device id; the user gets a toast instead and
            // the form stays editable.
            if (Personalizer.getInstance().hasDeviceId()) {
                requestPasswordReset(email);
            } else {
                MediaUiUtils.showToast(getActivity(), getString(R.string.device_not_ready));
            }
        }
    }

    private void requestPasswordReset(String email) {
        // The progress view and continue button are swapped and the field is locked until the call
        // returns.
        MediaUiUtils.swapViews(progressView, continueButton);
        setFormEnabled(false);
        long mixerId = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        ApiServices.getAuthService().passwordReset(email, mixerId, deviceId).enqueue(new ApiCallback() {

            @Override
            public void onError(String error) {
                // Callbacks can arrive after the fragment is detached, so views are only touched
                // while it is added.
                if (isAdded()) {
                    setFormEnabled(true);
                    MediaUiUtils.swapViews(continueButton, progressView);
                    MediaUiUtils.postViewToast(continueButton, error);
                }
            }

            @Override
            public void onSuccess(String result) {
                // On success setFormEnabled is not called again, so the email field stays
                // disabled; only the progress view is hidden and the sent text shown.
                if (isAdded()) {
                    emailSentView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static Fragment newInstance() {
        return new PasswordResetFragment();
    }

    public void setFormEnabled(boolean enabled) {
        // Only the email field is toggled; the continue button is handled by the view swaps
        // instead.
        emailField.setEnabled(enabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHostListener) {
            callback = (AuthHostListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_reset, container, false);
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (callback != null) {
            // Hides the toolbar while the email field has focus and shows it again when focus
            // leaves.
            callback.setToolbarVisible(!focused);
        }
    }

    @Override
    public void onResume() {
        // callback is used without a null check here, so this fragment needs a host implementing
        // AuthHostListener.
        callback.showBackButton();
        super.onResume();
    }

    @Override
    public void onImeBack(EditTextBackable ctrl, String text) {
        if (callback != null) {
            // When the keyboard is dismissed with back, the toolbar that onFocusChange hid comes
            // back and system UI is hidden again.
            callback.scheduleHideSystemUi();
            callback.setToolbarVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        emailSentView = view.findViewById(R.id.text_email_sent);
        emailLayout = (TextInputLayout) view.findViewById(R.id.layout_email);
        emailField = (EditTextBackable) view.findViewById(R.id.email);
        continueButton = view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
        emailField.setOnImeBackListener(this);
        emailField.setOnFocusChangeListener(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press hides the keyboard; returning false leaves the touch
                // unconsumed so other handlers still receive it.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(getContext());
                }
                if (callback != null) {
                    callback.scheduleHideSystemUi();
                }
                return false;
            }
        });
    }
}
