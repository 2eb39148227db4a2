/*
 * Configures a text field for short typed or spoken input and reports its events through
 * TextInputCallback. setup fixes the line count, input type, filters and listeners. A tap on the
 * field's start padding starts the platform SpeechRecognizer, which is created lazily with this
 * class as its RecognitionListener, and recognized text is appended to the field. The recognition
 * callbacks swap the mic icon to show the listening state and toast errors. release destroys the
 * recognizer and drops the field and fragment; the callbacks that touch the field check it for
 * null, so events arriving after release change nothing.
 */
package app.delegate;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.ui.EditTextBackable;

import app.util2.CharacterFilter;
import display.LineLimitFilter;
import app.util2.MediaUiUtils;

import java.util.ArrayList;

import app.device.NetworkMonitor;
import app.ui.ViewUtils;
import app.log.Log2;
import app.audio.FeatureFlags;

public class SpeechTextDelegate implements RecognitionListener {
    private static String tag = "DelegateText";

    private Fragment fragment;
    private TextInputCallback callback;
    private EditTextBackable inputField;

    /**
     * Created on the first voice input and reused until release destroys it.
     */
    private SpeechRecognizer recognizer = null;

    /**
     * Minimum gap between two accepted onResults deliveries. Because lastResultTime starts at 0,
     * the first result is always accepted.
     */
    private static long minResultIntervalMs = 200;
    private long lastResultTime = 0;

    /**
     * When the trimmed field text equals this value, a voice result replaces the text instead of
     * being appended to it.
     */
    private String initialText;

    /**
     * Line count used by setup, which may raise it to fit the text it is given.
     */
    private int maxLines;

    public SpeechTextDelegate(Fragment fragment, EditTextBackable inputField, TextInputCallback callback, String initialText, int maxLines) {
        this.fragment = fragment;
        this.inputField = inputField;
        this.callback = callback;
        this.initialText = initialText;
        this.maxLines = maxLines;
    }

    /**
     * Does nothing when NetworkMonitor reports no connection. Each call starts a new free-form
     * listening session on the same recognizer.
     */
    private void startVoiceInput() {
        if (NetworkMonitor.getCachedInstance().isConnected()) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(fragment.getContext());
                recognizer.setRecognitionListener(this);
            }
            recognizer.startListening(intent);
        }
    }

    /**
     * Forwards every text change to the callback. In a multi-line field, a text consisting only of
     * a newline is cleared. The watcher is removed around setText so the clearing does not
     * re-enter afterTextChanged.
     */
    public void attachWatcher() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = inputField.getText().toString();
                if (maxLines > 1 && text.equals("\n")) {
                    inputField.removeTextChangedListener(this);
                    inputField.setText("");
                    inputField.addTextChangedListener(this);
                }

                callback.onTextChanged2(s.toString());
            }
        };
        inputField.addTextChangedListener(watcher);
    }

    /**
     * Hides the keyboard and cancels any running recognition, keeping the recognizer for reuse.
     */
    public void stopInput() {
        ViewUtils.hideKeyboard(inputField);
        cancelRecognition();
    }

    /**
     * The line count becomes the larger of the lines in text and maxLines. For text "a\nb\nc" with
     * maxLines 2, split gives 3 parts, so maxLines becomes 3. split drops trailing empty parts, so
     * "a\n" counts as 1.
     */
    public void setup(String text) {
        maxLines = Math.max(text.split("\n").length, maxLines);

        inputField.setLines(maxLines);

        // Capitalization follows the subtitleUppercase flag: all characters when it is set,
        // sentence starts otherwise. The short-message variation and the text class are always
        // added.
        int flags = FeatureFlags.UiFlags.subtitleUppercase ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        flags |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_CLASS_TEXT;
        // A multi-line field grows from 1 line up to maxLines with tighter line spacing and lets
        // Enter insert newlines, while a single-line field submits instead.
        if (maxLines > 1) {
            inputField.setMinLines(1);
            inputField.setMaxLines(maxLines);

            flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

            inputField.setLineSpacing(0, 0.7f);
        } else {
            inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log2.debug(tag, "onEditorAction " + actionId);
                    // A key-down Enter or any of the listed IME actions submits. Returning true
                    // consumes the event, so the editor does not also handle it.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_NONE
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        callback.onSubmit();
                        return true;
                    }
                    return false;
                }
            });
        }

        inputField.setInputType(flags);
        // Every edit passes through CharacterFilter and then through LineLimitFilter with the
        // final maxLines.
        inputField.setFilters(new InputFilter[]{new CharacterFilter(), new LineLimitFilter(maxLines)});

        // Long text wraps instead of scrolling sideways.
        inputField.setHorizontallyScrolling(false);
        inputField.setHorizontalScrollBarEnabled(false);

        inputField.setOnImeBackListener(new EditTextBackable.OnImeBackListener() {
            @Override
            public void onImeBack(EditTextBackable ctrl, String text) {
                callback.onImeBack();
            }
        });

        // A tap released over the start padding (the mic icon) starts voice input
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release counts, and consuming it keeps the field from handling that tap
                // itself; any other touch returns false and reaches the field normally.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() <= inputField.getTotalPaddingStart()) {
                    startVoiceInput();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * After this call inputField and fragment are null, so stopInput, focusInput and setup must
     * not be called again.
     */
    public void release() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }

        inputField = null;

        fragment = null;
    }

    public void focusInput() {
        // Posting defers focus and the keyboard until the UI thread runs this queued task, instead
        // of doing them during the current call.
        inputField.post(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                ViewUtils.showKeyboard(inputField);
            }
        });
    }

    /**
     * Cancels the current session but keeps the recognizer; only release destroys it.
     */
    public void cancelRecognition() {
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log2.debug(tag, "onReady");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log2.debug(tag, "onBeginningOfSpeech");
        if (inputField != null) {
            // The accent mic icon shows while speech is heard. onEndOfSpeech switches to the
            // secondary icon, and onError and onResults switch to the background icon.
            MediaUiUtils.setLeftDrawable(inputField, R.drawable.ic_mic_accent_36dp);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log2.debug(tag, "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log2.debug(tag, "onEndOfSpeech");
        if (inputField != null) {
            MediaUiUtils.setLeftDrawable(inputField, R.drawable.ic_mic_secondary_36dp);
        }
    }

    @Override
    public void onError(int error) {
        // Used for any error code not listed below.
        String errorMessage = "Not recognized";
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                break;
        }
        Log2.debug(tag, "onError " + errorMessage);
        if (inputField != null) {
            MediaUiUtils.setLeftDrawable(inputField, R.drawable.ic_mic_background_36dp);
            // Besides being logged, the error is shown to the user as a toast on the field.
            MediaUiUtils.postViewToast(inputField, errorMessage);
        }
    }

    @Override
    public void onResults(Bundle results) {
        if (inputField != null) {
            long now = System.currentTimeMillis();
            // Ignore results delivered too soon after the previous ones
            if (now - lastResultTime >= minResultIntervalMs) {
                // The time is recorded only for accepted results, so the gap is measured from the
                // last accepted delivery.
                lastResultTime = now;

                MediaUiUtils.setLeftDrawable(inputField, R.drawable.ic_mic_background_36dp);

                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && matches.size() > 0) {
                    // Only the top-ranked match is used, and an empty match adds nothing.
                    String input = matches.get(0);
                    if (input.length() > 0) {
                        // Capitalizes only the first character, so "hello world" becomes "Hello
                        // world".
                        String text = input.substring(0, 1).toUpperCase().concat(input.substring(1));
                        String current = inputField.getText().toString().trim();
                        // A field still showing initialText is cleared first; otherwise non-empty
                        // text gets a space before the new words. With "Hi there" in the field and
                        // "again" recognized, the field becomes "Hi there Again".
                        if (current.equals(initialText)) {
                            inputField.setText("");
                        } else if (current.length() > 0) {
                            inputField.append(" ");
                        }
                        inputField.append(text);
                        // Moves the cursor to the end of the appended text.
                        inputField.setSelection(inputField.getText().length());
                    }
                }
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Implemented by the host to receive each text change, keyboard back presses and single-line
     * submits.
     */
    public interface TextInputCallback {
        void onTextChanged2(String text);

        void onImeBack();

        void onSubmit();
    }
}
