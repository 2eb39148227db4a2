/*
 * An export settings panel where the user picks an encoding preset, whether to append the postroll
 * clip, and whether to cap the output at the configured size limit. It shows the resulting
 * bitrate, duration and estimated file size. Every switch or preset change goes to
 * refreshEstimates, which sums the video, audio and container rates and adds the postroll to the
 * duration. When the cap is on, it lowers the rate so that duration times rate stays within the
 * limit. saveState snapshots the choices, hasChangedSinceSave compares against that snapshot, and
 * getMaxVideoBitrate uses it to give the video bitrate left after clamping.
 */
package com.weldavia.editor;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.audio.FeatureFlags;
import app.builder.ExportPresetManager;
import app.device.Preferences;
import app.util2.FormatUtil;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Preroll;
import com.weldavia.base.model.Preset;
import com.weldavia.ui.ViewSeekbar;
import com.weldavia.ui.ViewSeekbarDiscrete;

public class ViewExportConfigurator extends LinearLayout {
    /**
     * Fixed rate that getMuxRate adds on top of the video and audio bitrates.
     */
    private static float containerOverhead = 2;

    private Preroll postroll;                       // Required for calculations.
    private long duration;                          // Required for calculations.
    /**
     * These snapshot fields stay null until saveState runs; hasChangedSinceSave treats null as
     * changed, and getMaxVideoBitrate treats a null flag as off.
     */
    private Boolean savedPostroll;
    private Boolean savedSizeLimit;
    private Integer savedPresetIndex;
    private ExportPresetManager presetManager;
    private ViewSeekbarDiscrete presetSeekbar;
    private Switch postrollSwitch;
    private ViewGroup postrollContainer;
    private ViewGroup presetContainer;
    private ViewGroup sizeLimitContainer;
    private Switch sizeLimitSwitch;
    private TextView sizeText;
    private TextView durationText;
    private TextView bitrateText;

    public ViewExportConfigurator(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Returns the highest rate whose estimated size fits the configured cap, or the rate unchanged
     * when the cap is off or not exceeded.
     */
    private float clampBitrate(float rate, long duration, boolean use_max_rate) {
        int retryLimit = FeatureFlags.SyncFlags.maxExportSizeKb;
        if (retryLimit > 0 && use_max_rate) {
            // This inverts refreshEstimates' size = duration * rate / 8 against a limit of
            // maxExportSizeKb * 1000: a limit of 10000 and duration 60000 give 10000 * 1000 * 8 /
            // 60000 ≈ 1333.3, and 60000 * 1333.3 / 8 comes back to about 10,000,000. The division
            // is in float, so a zero duration yields infinity and nothing is clamped.
            float maxRate = retryLimit * 1000 * 8f / duration;
            if (rate > maxRate) {
                return maxRate;
            }
        }

        return rate;
    }

    /**
     * The length used for estimates is the set duration plus the postroll's own duration, added
     * only when a postroll is set and the caller asks for it.
     */
    private long getEffectiveDuration(boolean use_postroll) {
        long videoDuration = duration;
        Media part = postroll;

        if (part != null && use_postroll) {
            videoDuration += part.getDuration();
        }

        return videoDuration;
    }

    /**
     * Inflates the layout into this view and wires the controls; the whole layout stays hidden
     * unless maxExportSizeKb is positive, and only in that case does the postroll switch get a
     * listener.
     */
    private void initViews() {
        View layoutView = ((LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_export_configurator, this, true);

        postrollContainer = layoutView.findViewById(R.id.container_postroll);
        sizeLimitContainer = layoutView.findViewById(R.id.container_size_limit);
        presetContainer = layoutView.findViewById(R.id.container_preset);
        postrollSwitch = layoutView.findViewById(R.id.switch_postroll);
        presetSeekbar = layoutView.findViewById(R.id.seekbar_preset);
        sizeLimitSwitch = layoutView.findViewById(R.id.switch_size_limit);
        sizeText = layoutView.findViewById(R.id.text_size);
        bitrateText = layoutView.findViewById(R.id.text_bitrate);
        durationText = layoutView.findViewById(R.id.text_duration);

        presetManager = ExportPresetManager.getInstance();
        postrollContainer.setVisibility(GONE);
        sizeLimitContainer.setVisibility(GONE);
        layoutView.setVisibility(GONE);         // Start hidden.

        if (presetManager.hasPresets()) {
            int defaultIndex = presetManager.getSelectedIndex();
            // -1 means the manager has no selection, so the seekbar keeps its initial position.
            if (defaultIndex != -1)
                presetSeekbar.setProgress(defaultIndex);
            presetSeekbar.setOptionLabels(presetManager.getLabels());
            presetSeekbar.setVisibility(View.VISIBLE);
            // Only committed seekbar values trigger a refresh here.
            presetSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {
                @Override
                public void onValueCommitted(int value) {
                    refreshEstimates();
                }
            });
        } else {
            presetContainer.setVisibility(GONE);
        }

        long retryLimit = FeatureFlags.SyncFlags.maxExportSizeKb;
        if (retryLimit > 0) {
            postrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    refreshEstimates();
                }
            });

            sizeLimitContainer.setVisibility(VISIBLE);
            String sizeLimit = FormatUtil.formatSize(retryLimit * 1000L);
            sizeLimitSwitch.setText(getResources().getString(
                    R.string.export_file_size_limit, sizeLimit));
            // The saved preference is applied before the listener is attached, so restoring it
            // does not run refreshEstimates during construction.
            sizeLimitSwitch.setChecked(Preferences.getBoolean("export_max_size", false));
            sizeLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    refreshEstimates();
                }
            });

            layoutView.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses the audio bitrate of the preset at the seekbar position; without presets it parses the
     * stored "editor_audio_bitrate" string, falling back to the default string resource, and
     * Integer.parseInt throws on a non-numeric value.
     */
    private float getAudioBitrate() {
        if (presetManager.hasPresets()) {
            int index = presetSeekbar.getProgress();
            return presetManager.getPreset(index).audioBitrate;
        }

        return Integer.parseInt(Preferences.getStringWithDefault("editor_audio_bitrate",
                getResources().getString(R.string.editor_default_audio_bitrate)));
    }

    private float getMuxRate() {
        return containerOverhead + getVideoBitrate() + getAudioBitrate();
    }

    private float getVideoBitrate() {
        if (presetManager.hasPresets()) {
            int index = presetSeekbar.getProgress();
            // The multiplier is 2 when "export_increase_video_bitrate" is set and 1 otherwise; it
            // applies only on the preset path, and the non-preset path returns
            // "editor_video_bitrate" unchanged.
            float multiplier = 1 + (Preferences.getBoolean("export_increase_video_bitrate", false)
                    ? 1 : 0);
            return multiplier * presetManager.getPreset(index).videoBitrate;
        }

        return Integer.parseInt(Preferences.getStringWithDefault("editor_video_bitrate",
                getResources().getString(R.string.editor_default_video_bitrate)));
    }

    /**
     * Recomputes the shown bitrate, size and duration from the current switches and seekbar. For
     * example, video 1800, audio 200 and duration 60000 give a mux rate of 2002 and a size of
     * 60000 * 2002 / 8 = 15,015,000. With a limit of 10000 and the cap on, the rate drops to about
     * 1333.3 and the size to about 10,000,000.
     */
    private void refreshEstimates() {
        Resources resources = getResources();
        boolean use_postroll = postrollSwitch.isChecked();
        boolean use_max_rate = sizeLimitSwitch.isChecked();
        float muxRate = getMuxRate();
        long videoDuration = getEffectiveDuration(use_postroll);
        float clampedRate = clampBitrate(muxRate, videoDuration, use_max_rate);
        boolean was_clamped = false;

        // Get values.
        if (muxRate > clampedRate) {
            was_clamped = true;
            muxRate = clampedRate;
        }
        // The cast applies to the product before the integer division by 8, so fractional bytes
        // are dropped.
        long estimatedSize = (long) (videoDuration * muxRate) / 8;
        boolean over_size = false;
        int maxSize = FeatureFlags.SyncFlags.maxExportSizeKb;
        // A limit of 0 turns the over-size check off.
        if (maxSize != 0 && estimatedSize > maxSize * 1000)
            over_size = true;

        // Set bitrate, length and file size.
        bitrateText.setText(resources.getString(R.string.export_bitrate, muxRate / 1000));
        String size = FormatUtil.formatSize(estimatedSize);
        sizeText.setText(resources.getString(R.string.export_size, size));
        durationText.setText(resources.getString(R.string.export_duration,
                FormatUtil.formatDuration(videoDuration, null)));

        // Derive warning color.
        bitrateText.setTextColor(resources.getColor(was_clamped
                ? R.color.color_accent : R.color.color_tertiary));
        sizeText.setTextColor(resources.getColor(((was_clamped || !over_size)
                ? R.color.color_tertiary : R.color.color_accent)));
    }

    /**
     * Copies the postroll, preset and size-limit choices into the snapshot fields. It also writes
     * the preset name and the size limit to Preferences, and initViews reads the size limit back
     * on the next construction.
     */
    public void saveState() {
        // Store final state for configurator.
        savedPostroll = isPostrollEnabled();

        if (presetManager.hasPresets()) {
            int preset_index = presetSeekbar.getProgress();
            Preset preset = presetManager.getPreset(preset_index);
            // If no preset exists at that index, the stored name is left as it was, but the index
            // is still saved.
            if (preset != null)
                Preferences.putString("export_preset", preset.name);
            savedPresetIndex = preset_index;
        }

        // Save max size preference (when enabled).
        if (FeatureFlags.SyncFlags.maxExportSizeKb != 0) {
            boolean size_limit = isSizeLimitChecked();
            Preferences.putBoolean("export_max_size", size_limit);
            savedSizeLimit = size_limit;
        }
    }

    public boolean isCustomizable() {
        return FeatureFlags.SyncFlags.maxExportSizeKb > 0;
    }

    public boolean isSizeLimitChecked() {
        return FeatureFlags.SyncFlags.maxExportSizeKb > 0 && sizeLimitSwitch.isChecked();
    }

    /**
     * Asks the manager for its default preset with this view's context; the seekbar position is
     * not read.
     */
    public Preset getExportPreset() {
        return ExportPresetManager.getInstance().getDefaultPreset(getContext());
    }

    /**
     * Returns the video bitrate left under the saved switch states: whatever the mux rate exceeds
     * the clamp by is taken from video alone. Bitrates come from the current seekbar, while the
     * switch states come from saveState. For example, mux 2002 clamped to 1333.3 removes 668.7, so
     * video 1800 becomes 1131.
     */
    public int getMaxVideoBitrate() {
        boolean initial_size_limit = savedSizeLimit != null && savedSizeLimit;
        boolean initial_postroll = savedPostroll != null && savedPostroll;

        float muxRate = getMuxRate();
        float clampedRate = clampBitrate(muxRate,
                getEffectiveDuration(initial_postroll), initial_size_limit);
        float videoBitrate = getVideoBitrate();

        // Derive max rate from videoBitrate.
        return (int) (muxRate > clampedRate ? videoBitrate - (muxRate - clampedRate) : videoBitrate);
    }

    /**
     * False whenever no postroll is set, whatever the switch shows.
     */
    public boolean isPostrollEnabled() {
        return postroll != null && postrollSwitch.isChecked();
    }

    /**
     * Checks postroll, then preset, then size limit, and skips the later checks once one differs.
     * The comparisons unbox the saved values, so they compare values rather than object identity.
     */
    public boolean hasChangedSinceSave() {
        boolean changed_postroll = savedPostroll == null || savedPostroll != isPostrollEnabled();
        boolean changed_preset = false;
        boolean changed_size_limit = false;

        if (!changed_postroll && presetManager.hasPresets()) {
            changed_preset = savedPresetIndex == null ||
                    savedPresetIndex != presetSeekbar.getProgress();
        }

        if (!changed_postroll && !changed_preset && FeatureFlags.SyncFlags.maxExportSizeKb != 0) {
            changed_size_limit = savedSizeLimit == null || savedSizeLimit != isSizeLimitChecked();
        }

        return changed_postroll || changed_preset || changed_size_limit;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        refreshEstimates();
    }

    /**
     * The switch is checked when a postroll is supplied and cleared otherwise; when the size limit
     * is configured, its listener then refreshes the estimates if the state changed.
     */
    public void setPostroll(Preroll postroll) {
        // Update postroll UI when available or not.
        this.postroll = postroll;
        boolean visible = postroll != null;

        postrollSwitch.setChecked(visible);
        postrollContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The two-argument constructor delegates here with zero style values; initViews builds the
     * layout before any setter can run.
     */
    public ViewExportConfigurator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
}
