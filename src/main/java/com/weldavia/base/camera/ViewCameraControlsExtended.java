package com.weldavia.base.camera;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;

import java.io.File;

/**
 * The camera controls of the recording screen: besides the recording, torch, exposure and zoom controls, where the
 * recording goes, the video size, the location state, the do-not-disturb access, the settings, a photo during the
 * recording and the camera app of the device.
 */
public class ViewCameraControlsExtended extends CameraControlsView implements VideoCameraView {

    private TextView destinationText;
    private TextView videoSizeText;
    private TextView outputText;
    private ImageView photoPreview;
    private ImageButton locationButton;
    private ImageButton silenceButton;
    private ImageButton externalButton;
    private ImageButton photoButton;

    public ViewCameraControlsExtended(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_camera_controls;
    }

    private VideoCameraController controller() {
        return (VideoCameraController) cameraController;
    }

    @Override
    protected void initViews() {
        super.initViews();
        destinationText = findViewById(R.id.destination_text);
        videoSizeText = findViewById(R.id.video_size_text);
        outputText = findViewById(R.id.output_text);
        photoPreview = findViewById(R.id.photo_preview);
        locationButton = findViewById(R.id.location_button);
        silenceButton = findViewById(R.id.silence_button);
        externalButton = findViewById(R.id.external_button);
        photoButton = findViewById(R.id.photo_button);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller().resumeRecording();
            }
        });
        silenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller().startRecording();
            }
        });
        externalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller().stopRecording();
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller().pauseRecording();
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });
    }

    // the file of the last kept recording
    @Override
    public void setColorEffect(String path) {
        outputText.setText(path != null ? new File(path).getName() : null);
    }

    // the state of the location attached to the recordings
    @Override
    public void setFocusState(FocusState focusState) {
        locationButton.setSelected(focusState == FocusState.fixed);
        locationButton.setAlpha(focusState == FocusState.fixed ? 1f : focusState == FocusState.disabled || focusState == FocusState.unknown ? 0.3f : 0.6f);
    }

    // the title of the video size
    @Override
    public void setWhiteBalance(String title) {
        videoSizeText.setText(title);
    }

    // the camera is open: shows what it and the device offer
    @Override
    public void lockFocus() {
        photoButton.setVisibility(controller().isVideoSupported() ? VISIBLE : GONE);
        externalButton.setVisibility(controller().isRecording() ? VISIBLE : GONE);
        unlockFocus();
    }

    // back from the do-not-disturb access settings
    @Override
    public void unlockFocus() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            granted = manager != null && manager.isNotificationPolicyAccessGranted();
        }
        silenceButton.setSelected(granted);
        silenceButton.setAlpha(granted ? 1f : 0.6f);
    }

    @Override
    public void setRecording(Recorder recorder) {
        destinationText.setText(recorder.getTitle());
    }

    @Override
    public void capturePhoto() {
        controller().close();
    }

    public void showPhotoPreview(String path) {
        photoPreview.setImageURI(Uri.fromFile(new File(path)));
        photoPreview.setVisibility(VISIBLE);
    }

    // after a recording was kept
    public void resetControls() {
        elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, 0));
        photoPreview.setVisibility(GONE);
        exposureBar.setVisibility(GONE);
    }
}
