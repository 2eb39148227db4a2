/*
 * Collects an activation code and either submits it or asks for a new one, using the email and
 * name values passed in the fragment arguments. submitCode checks the code field and the
 * arguments, then registerAccount shows progress and locks the form while the user store
 * authorizes the code. resendCode does the same around an activate call, and on success shows the
 * email-sent notice. Failures from both calls go through showError, which shows a toast and
 * restores the form through showForm. A successful authorization is reported to the host listener
 * captured in onAttach.
 */
package app.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.weldavia.ui.EditTextBackable;
import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputLayout;

import auth.UserInfo;
import app.audio.Personalizer;
import app.util2.ErrorClearWatcher;
import app.util2.MediaUiUtils;
import app.config.AppConstants;
import host.AuthHostListener;
import auth.AccountCallback;
import auth.UserStore;
import app.ui.ViewUtils;

/**
 * Acts as the code field's IME-back and focus listener, so the host toolbar hides while the field
 * is focused and comes back when the keyboard is dismissed.
 */
public class ActivationFragment extends Fragment implements EditTextBackable.OnImeBackListener, View.OnFocusChangeListener {

    private View progressView;
    private Button continueButton;
    private Button resendButton;
    private TextView homeText;
    private TextView emailSentText;
    private TextInputLayout codeLayout;
    private EditTextBackable codeField;
    /**
     * Set in onAttach only when the hosting context implements AuthHostListener, and null
     * otherwise; most callbacks check it before use.
     */
    private AuthHostListener listener;

    private void submitCode() {
        final FragmentActivity activity = getActivity();
        ViewUtils.hideKeyboard(activity);
        // Expects the arguments bundle supplied through newInstance, holding the email, both names
        // and the register flag.
        final Bundle arguments = getArguments();
        final String email = arguments.getString("email");
        final String firstName = arguments.getString("first_name");
        final String lastName = arguments.getString("last_name");
        final boolean isRegistration = arguments.getBoolean("register");
        // Clears any earlier error first, so only the result of this validation is shown.
        codeLayout.setError(null);
        final String code = codeField.getText().toString();
        final String messageRequired = getString(R.string.error_field_required);
        boolean isValid = MediaUiUtils.validateTextInputWithLimit(codeLayout,
                code, messageRequired, null);
        boolean hasContext;
        // For a registration, the arguments count as present when email and first name both exist
        // or when a last name exists; for example, an email and first name with no last name
        // passes. A login needs only the email.
        if (isRegistration) {
            hasContext = (email != null && firstName != null) || lastName != null;
        } else {
            hasContext = email != null;
        }
        // There are three outcomes: a valid code with context goes on to authorize, a valid code
        // without context shows a generic error toast, and an invalid code produces no toast here.
        if (isValid && hasContext) {
            // Authorization needs the device id, so without it the user only sees a not-ready
            // toast and can try again.
            if (Personalizer.getInstance().hasDeviceId()) {
                registerAccount(isRegistration, code, email, firstName, lastName);
            } else {
                MediaUiUtils.showToast(activity, getString(R.string.device_not_ready));
            }
        } else if (isValid) {
            MediaUiUtils.showToast(activity, getString(R.string.message_error_occurred, "no data"));
        }
    }

    public static Fragment newInstance(Bundle bundle) {
        final Fragment fragment = new ActivationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void registerAccount(
            final boolean isRegistration,
            final String code,
            final String email,
            final String firstName,
            final String lastName) {
        // Swaps in the progress view for the continue button and disables the inputs while the
        // request is pending; showForm reverses both steps.
        MediaUiUtils.swapViews(progressView, continueButton);
        setFormEnabled(false);
        final long appId = AppConstants.appId;
        final String deviceId = Personalizer.getInstance().getDeviceId();
        // The same authorize call serves both registration and login; only the success branch
        // differs, chosen by the register flag read from the arguments.
        UserStore.getInstance().authorize(email, code, appId,
                deviceId, new AccountCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The callback can arrive after the fragment has been detached, so the
                        // host is notified only while the fragment is still added.
                        if (isAdded() && listener != null) {
                            if (isRegistration) {
                                listener.onLoginSuccess(userInfo.uid, email, firstName, lastName);
                                listener.scheduleHideSystemUi();
                            } else {
                                listener.onAccountConnected(userInfo.uid, email);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error, UserInfo userInfo) {
                        // showError checks isAdded itself before touching any views.
                        showError(error);
                    }
                });
    }

    /**
     * Requests a fresh code for the email in the arguments; when there is no email, nothing
     * happens and no feedback is shown.
     */
    private void resendCode() {
        final FragmentActivity activity = getActivity();
        ViewUtils.hideKeyboard(activity);
        final Bundle arguments = getArguments();
        final String email = arguments.getString("email");
        if (email != null) {
            MediaUiUtils.swapViews(progressView, continueButton);
            setFormEnabled(false);
            final long appId = AppConstants.appId;
            final String deviceId = Personalizer.getInstance().getDeviceId();
            UserStore.getInstance().activate(email, appId,
                    deviceId, new AccountCallback() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            if (isAdded()) {
                                showForm();
                                // On success the form returns, the sent notice appears, and the
                                // resend button becomes INVISIBLE so it cannot be tapped again in
                                // this view.
                                emailSentText.setVisibility(View.VISIBLE);
                                resendButton.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String error, UserInfo userInfo) {
                            showError(error);
                        }
                    });
        }
    }

    /**
     * Undoes the busy state set by registerAccount and resendCode, and asks the host to hide the
     * system UI again.
     */
    private void showForm() {
        setFormEnabled(true);
        MediaUiUtils.swapViews(continueButton, progressView);
        if (listener != null) {
            listener.scheduleHideSystemUi();
        }
    }

    private void showError(final String error) {
        if (isAdded()) {
            MediaUiUtils.showToast(getActivity(), error);
            showForm();
        }
    }

    /**
     * Enables or disables the code field and both buttons together; the pending-request paths also
     * call it.
     */
    public void setFormEnabled(boolean enabled) {
        codeField.setEnabled(enabled);
        continueButton.setEnabled(enabled);
        resendButton.setEnabled(enabled);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context Context in which this fragment is displayed.
     */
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
        return inflater.inflate(R.layout.fragment_principal_activation, container, false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (listener != null) {
            listener.setToolbarVisible(!hasFocus);
        }
    }

    @Override
    public void onResume() {
        // Asks the host for a back button each time the fragment comes back to the foreground.
        listener.showBackButton();
        super.onResume();
    }

    @Override
    public void onImeBack(EditTextBackable view, String text) {
        if (listener != null) {
            listener.scheduleHideSystemUi();
            listener.setToolbarVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        homeText = view.findViewById(R.id.text_home);
        codeLayout = view.findViewById(R.id.layout_code);
        codeField = view.findViewById(R.id.code);
        continueButton = view.findViewById(R.id.button_continue);
        resendButton = view.findViewById(R.id.button_resend);
        emailSentText = view.findViewById(R.id.text_email_sent);

        // Clears the code layout's error as the user edits the code.
        codeField.addTextChangedListener(new ErrorClearWatcher(codeLayout));
        codeField.setOnImeBackListener(this);
        codeField.setOnFocusChangeListener(this);

        // A touch on the background dismisses the keyboard on the down event; returning false lets
        // the touch carry on to other handlers.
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

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });
    }
}
