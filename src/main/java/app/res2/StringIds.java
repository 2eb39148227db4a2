package app.res2;

import com.feelmatic.trial.R;

public abstract class StringIds {
    public static final int defaultVideoSize = R.string.camera_video_size_default;
    public static final int defaultVideoBitrate = R.string.camera_default_video_bitrate;
    public static final int defaultFrameRate = R.string.camera_default_frame_rate;
    public static final int defaultAudioBitrate = R.string.camera_default_audio_bitrate;
    public static final int defaultAudioChannels = R.string.camera_default_audio_channels;
    public static final int defaultSampleRate = R.string.camera_default_sample_rate;
    public static final int exposure_value = R.string.exposure_value;
    public static final int exposure_zero = R.string.exposure_zero;
    public static final int zoom_default = R.string.zoom_default;
    public static final int zoom_value = R.string.zoom_value;
    public static final int positiveButton = R.string.video_preview_save;
    public static final int neutralButton = R.string.video_preview_skip;
    public static final int negativeButton = R.string.video_preview_discard;
    public static final int requiredField = R.string.error_field_required;
    public static final int locationSettingsUnavailable = R.string.location_settings_unavailable;
    public static final int permissionDeniedRationale = R.string.permission_denied_rationale;
    public static final int openSettings = R.string.open_settings;
}
