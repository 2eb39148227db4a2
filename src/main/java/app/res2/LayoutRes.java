package app.res2;

import com.feelmatic.trial.R;

public abstract class LayoutRes {
    public static final int emptyMessage = R.layout.item_empty_message;
    public static final int videoPreviewDialog = R.layout.dialog_video_preview;
    public static final int cameraSettings = R.layout.fragment_camera_settings;
}
