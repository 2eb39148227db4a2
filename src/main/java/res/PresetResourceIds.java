package res;

import com.feelmatic.trial.R;

public abstract class PresetResourceIds {
    public static final int presetValues = R.array.camera_preset_values;
    public static final int presetLabels = R.array.camera_preset_labels;
    public static final int videoSizes = R.array.camera_preset_video_sizes;
    public static final int videoBitrates = R.array.camera_preset_video_bitrates;
    public static final int frameRates = R.array.camera_preset_frame_rates;
    public static final int audioBitrates = R.array.camera_preset_audio_bitrates;
    public static final int audioChannels = R.array.camera_preset_audio_channels;
    public static final int sampleRates = R.array.camera_preset_sample_rates;
}
