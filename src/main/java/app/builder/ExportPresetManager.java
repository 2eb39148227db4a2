/*
 * Manages the export presets as a single shared instance built from resource arrays. Loading also
 * moves an old index-based preference to the name-based "export_preset" key. When nothing is
 * selected, getDefaultPreset builds a preset from the editor's own video and audio preferences,
 * falling back to resource defaults.
 */
package app.builder;

import android.content.Context;
import android.content.res.Resources;

import app.device.Preferences;
import app.preset.PresetStore;
import com.feelmatic.trial.R;
import com.weldavia.base.model.Preset;

public class ExportPresetManager extends PresetStore {

	private static ExportPresetManager instance;

	private ExportPresetManager() {
		// The first argument is the same "export_preset" key that migrateLegacyProfile writes the
		// preset name under.
		super("export_preset", R.array.export_preset_names, R.array.export_preset_labels, R.array.export_preset_video_sizes, R.array.export_preset_video_bitrates, R.array.export_preset_video_frame_rates, R.array.export_preset_audio_bitrates, R.array.export_preset_audio_channels, R.array.export_preset_audio_sample_rates);
	}

	/**
	 * Converts the old "export_profile" index into a preset name. -1 means the old key is absent.
	 * The key is removed before the range check, so migration happens at most once. For example,
	 * index 5 with three presets removes the key and writes nothing.
	 */
	private void migrateLegacyProfile() {
		int index = Preferences.getInt("export_profile", -1);
		if (index != -1) {
			Preferences.remove("export_profile");
			if (this.presets != null && index < this.presets.size()) {
				Preferences.putString("export_preset", ((Preset) this.presets.get(index)).name);
			}
		}
	}

	/**
	 * Created lazily on the first call, then the same instance is returned.
	 */
	public static ExportPresetManager getInstance() {
		if (instance == null) {
			instance = new ExportPresetManager();
		}
		return instance;
	}

	@Override
	public void load(Context context, boolean reload) {
		// The superclass load runs first so that this.presets is filled before the migration
		// indexes into it.
		super.load(context, reload);
		migrateLegacyProfile();
	}

	/**
	 * Returns the selected preset if there is one. Otherwise it returns a new unnamed Preset built
	 * from the editor preferences, using resource strings where no preference is set.
	 */
	public Preset getDefaultPreset(Context context) {
		Preset preset = super.getSelected();
		if (preset == null) {
			Resources res = context.getResources();

			String videoSize = Preferences.getStringWithDefault("editor_video_size", res.getString(R.string.editor_default_video_size));
			// Bitrates, channels, sample rate and frame rate are stored as strings. A stored value
			// that is not an integer makes parseInt throw NumberFormatException.
			int videoBitrate = Integer.parseInt(Preferences.getStringWithDefault("editor_video_bitrate", res.getString(R.string.editor_default_video_bitrate)));

			int audioBitrate = Integer.parseInt(Preferences.getStringWithDefault("editor_audio_bitrate", res.getString(R.string.editor_default_audio_bitrate)));
			int audioChannels = Integer.parseInt(Preferences.getStringWithDefault("editor_audio_channels", res.getString(R.string.editor_default_audio_channels)));
			int sampleRate = Integer.parseInt(Preferences.getStringWithDefault("editor_sample_rate", res.getString(R.string.editor_default_sample_rate)));
			int frameRate = Integer.parseInt(Preferences.getStringWithDefault("editor_frame_rate", res.getString(R.string.editor_default_frame_rate)));


			// Only the six media fields are set, so the name and label are left at Preset's
			// defaults.
			preset = new Preset() ;
			preset.videoFrameRate = frameRate;
			preset.videoSize = videoSize;
			preset.videoBitrate = videoBitrate;
			preset.audioBitrate = audioBitrate;
			preset.audioChannels = audioChannels;
			preset.audioSampleRate = sampleRate;
		}
		return preset;
	}

}
