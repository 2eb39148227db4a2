package app.preset;

import android.content.Context;
import android.content.res.Resources;

import com.weldavia.base.model.Preset;

import java.util.ArrayList;
import java.util.List;

import app.device.Preferences;

/**
 * Recording or export presets: read from array resources (one column per preset) or set from the server
 * configuration. The chosen one is named by the preference prefKey.
 */
public abstract class PresetStore {
    private final String prefKey;
    private final int namesArr, labelsArr, videoSizesArr, videoBitratesArr, frameRatesArr, audioBitratesArr,
            audioChannelsArr, sampleRatesArr;

    protected List presets;

    protected PresetStore(String prefKey, int namesArr, int labelsArr, int videoSizesArr, int videoBitratesArr,
                          int frameRatesArr, int audioBitratesArr, int audioChannelsArr, int sampleRatesArr) {
        this.prefKey = prefKey;
        this.namesArr = namesArr;
        this.labelsArr = labelsArr;
        this.videoSizesArr = videoSizesArr;
        this.videoBitratesArr = videoBitratesArr;
        this.frameRatesArr = frameRatesArr;
        this.audioBitratesArr = audioBitratesArr;
        this.audioChannelsArr = audioChannelsArr;
        this.sampleRatesArr = sampleRatesArr;
    }

    // Reads the presets of the resources, when not read yet or when reload.
    public void load(Context context, boolean reload) {
        if (presets != null && !reload) {
            return;
        }
        Resources res = context.getResources();
        String[] names = res.getStringArray(namesArr);
        String[] labels = res.getStringArray(labelsArr);
        String[] videoSizes = res.getStringArray(videoSizesArr);
        int[] videoBitrates = res.getIntArray(videoBitratesArr);
        int[] frameRates = res.getIntArray(frameRatesArr);
        int[] audioBitrates = res.getIntArray(audioBitratesArr);
        int[] audioChannels = res.getIntArray(audioChannelsArr);
        int[] sampleRates = res.getIntArray(sampleRatesArr);
        List<Preset> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Preset preset = new Preset();
            preset.name = names[i];
            preset.label = labels[i];
            preset.videoSize = videoSizes[i];
            preset.videoBitrate = videoBitrates[i];
            preset.videoFrameRate = frameRates[i];
            preset.audioBitrate = audioBitrates[i];
            preset.audioChannels = audioChannels[i];
            preset.audioSampleRate = sampleRates[i];
            list.add(preset);
        }
        presets = list;
    }

    public void setPresets(List presets) {
        this.presets = presets;
    }

    public boolean hasPresets() {
        return presets != null && !presets.isEmpty();
    }

    public int getPresetCount() {
        return presets != null ? presets.size() : 0;
    }

    public Preset getPreset(int index) {
        return hasPresets() && index >= 0 && index < presets.size() ? (Preset) presets.get(index) : null;
    }

    // The preset named by the preference, else the preferred one; -1 when neither.
    public int getSelectedIndex() {
        if (!hasPresets()) {
            return -1;
        }
        String name = Preferences.getString(prefKey);
        int preferred = -1;
        for (int i = 0; i < presets.size(); i++) {
            Preset preset = (Preset) presets.get(i);
            if (name != null && name.equals(preset.name)) {
                return i;
            }
            if (preferred == -1 && preset.preferred) {
                preferred = i;
            }
        }
        return preferred;
    }

    // The selected preset, the first one when none is selected; null without presets.
    public Preset getSelected() {
        return getPreset(Math.max(getSelectedIndex(), 0));
    }

    public String[] getValues() {
        String[] values = new String[getPresetCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Preset) presets.get(i)).name;
        }
        return values;
    }

    public String[] getLabels() {
        String[] labels = new String[getPresetCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((Preset) presets.get(i)).label;
        }
        return labels;
    }

    public int getLabelResId() {
        return labelsArr;
    }

    public int getValuesResId() {
        return namesArr;
    }
}
