/*
 * Turns a personalization code into a configured device, or clears an existing personalization.
 * Continue depersonalizes when Personalizer already reports a valid setup, and otherwise runs
 * submitCode. That path chains three asynchronous steps: personalize exchanges the code for a
 * Personalization, registerDevice posts device attributes to a path under that personalization's
 * url, and configure2 stores the result with the returned device id. Each failure ends in
 * showPersonalizationError, which restores the form, while success hands the host to
 * showLoginWithExit.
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

import attributes.BaseAttributes;
import app.audio.Personalizer;
import app.config.AppConstants;
import callbacks.ContactCallback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import host.AuthHostListener;
import app.listener.ConfigureListener;
import app.ui.ViewUtils;
import app.util2.ErrorClearWatcher;
import app.util2.MediaUiUtils;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Personalization;
import com.weldavia.client.services.ApiServices;
import com.weldavia.shared.client.request.DeviceRegisterAttributes;
import com.weldavia.shared.client.response.BaseResponse;
import com.weldavia.ui.EditTextBackable;
import com.google.android.material.textfield.TextInputLayout;

public class PersonalizationFragment extends Fragment implements EditTextBackable.OnImeBackListener, View.OnFocusChangeListener {

    private View progressView;
    private TextView homeText;

    private Button continueButton;
    private TextInputLayout codeLayout;
    private EditTextBackable codeField;

    /**
     * Set in onAttach only when the host implements AuthHostListener; the focus, keyboard-back and
     * touch handlers check for null, while onResume and the result handlers use it directly.
     */
    private AuthHostListener callback;

    private void submitCode() {
        ViewUtils.hideKeyboard(getActivity());
        codeLayout.setError(null);

        String code = codeField.getText().toString();

        String errorText = getString(R.string.error_field_required);
        // Only emptiness is checked here; whether the code is accepted is left to the server.
        boolean valid = MediaUiUtils.validateTextInputWithLimit(codeLayout, code, errorText, null);

        if (valid) {
            // hasDeviceId gates the request, while personalize2 sends the value of
            // getStoredDeviceId.
            if (Personalizer.getInstance().hasDeviceId()) {
                personalize2(code);
            } else {
                MediaUiUtils.showToast(getActivity(), getString(R.string.device_not_ready));
            }
        }
    }

    private void completeDepersonalization() {
        // Clears the stored personalization, confirms with a toast and leaves through the
        // activity's back handling.
        Personalizer.getInstance().clear(getContext());
        MediaUiUtils.showToast(getActivity(), getString(R.string.text_depersonalization_success));
        getActivity().onBackPressed();
    }

    public static Fragment newInstance() {
        return new PersonalizationFragment();
    }

    private void registerDeviceAndPersonalize(final Personalization personalization) {
        final Context context = getContext();
        BaseAttributes attributes = new DeviceRegisterAttributes(context);
        // Registration goes to the server named by the personalization: "/auth/device/register" is
        // appended directly to personalization.url, so that url must not end with a slash to avoid
        // a doubled one.
        ApiServices.getAuthService().registerDevice(personalization.url + "/auth/device/register", attributes.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        if (isAdded()) {
                            showPersonalizationError(getString(R.string.text_personalization_fail, t.getLocalizedMessage()));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Three failure shapes are told apart: an HTTP error reports the status
                        // code, a response with success false reports its result text, and a
                        // transport failure in onFailure reports the exception message.
                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = (BaseResponse) response.body();
                            if (baseResponse.success) {
                                // On success the result field carries the new device id, which
                                // configure2 stores together with the personalization.
                                String deviceId = baseResponse.result;
                                Personalizer.getInstance().configure2(personalization, deviceId, context, new ConfigureListener() {
                                    @Override
                                    public void onConfigured() {
                                        if (isAdded()) {
                                            MediaUiUtils.showToast(getActivity(), getString(R.string.text_personalization_success));
                                            // Only after configure2 reports success is the flow
                                            // complete and the host moved on to login.
                                            callback.showLoginWithExit();
                                            callback.scheduleHideSystemUi();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(String error) {
                                        if (isAdded()) {
                                            showPersonalizationError(getString(R.string.text_personalization_fail, error));
                                        }
                                    }
                                });
                            } else {
                                if (isAdded()) {
                                    showPersonalizationError(getString(R.string.text_personalization_fail, baseResponse.result));
                                }
                            }
                        } else {
                            if (isAdded()) {
                                showPersonalizationError(getString(R.string.text_personalization_fail, String.valueOf(response.code())));
                            }
                        }
                    }
                });
    }

    private void personalize2(String code) {
        // The progress view and button are swapped and the code field is locked;
        // showPersonalizationError undoes both.
        MediaUiUtils.swapViews(progressView, continueButton);
        setFormEnabled(false);
        long appId = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getStoredDeviceId();
        ApiServices.getAuthService().personalize(code, deviceId, appId).enqueue(new ContactCallback() {
            @Override
            public void onError(String error) {
                // This handler has no isAdded check of its own; showPersonalizationError performs
                // it.
                showPersonalizationError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handlePersonalization((Personalization) result);
            }

            // Moves to device registration only while still added; a detached fragment drops the
            // result.
            public void handlePersonalization(Personalization personalization) {
                if (isAdded()) {
                    registerDeviceAndPersonalize(personalization);
                }
            }
        });
    }


    private void showPersonalizationError(String s) {
        if (isAdded()) {
            // The message is placed into the text_personalization_fail format string before it is
            // shown.
            MediaUiUtils.showToast(getActivity(), getString(R.string.text_personalization_fail, s));
            setFormEnabled(true);
            MediaUiUtils.swapViews(continueButton, progressView);
            callback.scheduleHideSystemUi();
        }
    }

    public void setFormEnabled(boolean enabled) {
        // Only the code field is toggled; the button is handled by the view swaps.
        codeField.setEnabled(enabled);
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
        return inflater.inflate(R.layout.fragment_personalization, container, false);
    }


    @Override
    public void onFocusChange(View view, boolean focused) {
        if (callback != null) {
            // Hides the toolbar while the code field has focus; onImeBack brings it back.
            callback.setToolbarVisible(!focused);
        }
    }

    @Override
    public void onResume() {
        callback.showBackButton();
        super.onResume();
    }

    @Override
    public void onImeBack(EditTextBackable ctrl, String text) {
        if (callback != null) {
            callback.scheduleHideSystemUi();
            callback.setToolbarVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        homeText = (TextView) view.findViewById(R.id.text_home);
        codeLayout = (TextInputLayout) view.findViewById(R.id.layout_code);
        codeField = (EditTextBackable) view.findViewById(R.id.code);
        continueButton = (Button) view.findViewById(R.id.button_continue);
        codeField.addTextChangedListener(new ErrorClearWatcher(codeLayout));
        codeField.setOnImeBackListener(this);
        codeField.setOnFocusChangeListener(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press hides the keyboard; returning false leaves the touch
                // unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(getContext());
                }
                if (callback != null) {
                    callback.scheduleHideSystemUi();
                }
                return false;
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid is read on each press, so the same button clears a valid personalization
                // or submits the code otherwise.
                if (Personalizer.getInstance().isValid()) {
                    completeDepersonalization();
                } else {
                    submitCode();
                }
            }
        });
        // The heading text is set once at creation and does not change with isValid.
        homeText.setText(R.string.text_personalize);
    }
}
