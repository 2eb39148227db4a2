/*
 * Builds the app-wide configuration held in static FeatureFlags, ApiConfig and EditorTiming
 * fields. init creates the single instance, and setup fills defaults from stored Preferences and
 * Android resources. customizePersonalization then overrides those values from a server
 * Configuration and customizePlan from a Plan, while reset goes back to the setup defaults and
 * drops server categories and destination. The apply and save methods sync user preferences with
 * the live flags and report whether anything changed. Categories and the destination are the only
 * per-instance state; everything else is written to shared static fields that other code reads.
 */
package app.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;

import com.feelmatic.trial.R;
import com.weldavia.base.camera.CameraPresetStore;
import com.weldavia.base.model.Preset;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Configuration;
import com.weldavia.client.model.Destination;
import com.weldavia.client.model.Plan;
import com.weldavia.client.services.ApiServices;

import config.ApiConfig;
import app.builder.ExportPresetManager;
import app.device.AppFlags;
import app.device.Preferences;
import okhttp3.OkHttpClient;
import app.log.Log2;
import app.util2.ConfigMapReader;
import app.video.EditorTiming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConfigManager {
    private static String TAG = "SettingsProvider";
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static ConfigManager instance;

    /**
     * Holds the single destination from the last server configuration. It is null after setup or
     * reset, and findDestination can only ever match this one object.
     */
    private Destination destination;

    /**
     * Holds the server categories. When this is null, getCategories falls back to
     * defaultCategories, while an empty non-null list is returned as is.
     */
    private List categories;
    private List defaultCategories;

    /**
     * Builds the fallback categories from three parallel resource arrays. The loop runs over the
     * values array, so names and icons need at least as many entries or indexing throws. Priority
     * is the one-based position, so the third entry gets priority 3.
     */
    private void loadDefaultCategories(Context context) {
        defaultCategories = new ArrayList();
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(com.feelmatic.trial.R.array.category_names);
        int[] values = resources.getIntArray(com.feelmatic.trial.R.array.category_values);
        String[] icons = resources.getStringArray(com.feelmatic.trial.R.array.category_icons);
        for (int i = 0; i < values.length; i++) {
            Category category = new Category();
            category.id = values[i];
            category.name = names[i];
            category.icon = icons[i];
            category.priority = i + 1;
            defaultCategories.add(category);
        }
    }

    /**
     * Derives every endpoint from one base by plain concatenation. A base ending in "api/" yields
     * "api/upload/" and "api/auth/"; without a trailing slash the parts would run together.
     */
    private void buildUrls(String url) {
        Log2.debug(TAG, "buildUrls " + url);
        ApiConfig.baseUrl = url;
        ApiConfig.uploadUrl = url + "upload/";
        FeatureFlags.ServerUrls.authApiUrl = url + "auth/";
        FeatureFlags.ServerUrls.videoBaseUrl = url;
        FeatureFlags.ServerUrls.pictureBaseUrl = url;
        FeatureFlags.ServerUrls.sassetBaseUrl = url;
        FeatureFlags.ServerUrls.fileBaseUrl = url;
        // Called only after every URL field is set, so whatever it rebuilds reads the new values.
        ApiServices.reset();
    }

    /**
     * Must run once before getInstance is used. Calling it again replaces the instance and
     * rewrites all defaults.
     */
    public static void init(Context context) {
        instance = new ConfigManager();
        instance.setup(context);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Restores defaults into the shared flags. The HTTP client is handed to ApiServices before
     * buildUrls calls ApiServices.reset. Stored preferences win over resource defaults for
     * subtitle style and layout, while fonts, feature switches and editor lists come straight from
     * resources or constants. It ends by loading camera and export presets, and reset runs it
     * again to undo server overrides.
     */
    private void setup(Context context) {
        Log2.debug(TAG, "setup");

        AppFlags.mockMode = false;
        ApiServices.init(new OkHttpClient());

        FeatureFlags.analyticsEnabled = false;

        buildUrls(ApiConfig.serverUrl);
        loadDefaultCategories(context);

        Resources resources = context.getResources();
        // Reads whatever value FeatureFlags.crashReportingEnabled holds at this point.
        AppFlags.crashReportingDisabled = !FeatureFlags.crashReportingEnabled;
        FeatureFlags.UiFlags.animate = true;

        // These preference keys are the same ones written by saveSubtitleStyle and read by
        // applySubtitleSettings, so a saved style is restored whenever setup runs.
        FeatureFlags.UiFlags.subtitleTextColor = Preferences.getInt("subtitle_text_color", Color.parseColor("#ffffff"));
        FeatureFlags.UiFlags.subtitleFontSize = Preferences.getInt("subtitle_text_size", 48);
        // The second font size starts equal to the first; only customizePersonalization gives it a
        // separate value.
        FeatureFlags.UiFlags.subtitleFontSize2 = FeatureFlags.UiFlags.subtitleFontSize;
        FeatureFlags.UiFlags.subtitleBackgroundColor = Color.parseColor("#80000000");

        FeatureFlags.UiFlags.subtitleBackgroundMode = Preferences.getInt("subtitle_mode", resources.getInteger(R.integer.editor_subtitle_background_mode));
        FeatureFlags.UiFlags.subtitleAlignment = Preferences.getInt("subtitle_alignment", resources.getInteger(R.integer.editor_subtitle_alignment));
        FeatureFlags.UiFlags.subtitleMarginLeft = Preferences.getInt("subtitle_margin_left", resources.getInteger(R.integer.editor_subtitle_margin_left));
        FeatureFlags.UiFlags.subtitleMarginRight = Preferences.getInt("subtitle_margin_right", resources.getInteger(R.integer.editor_subtitle_margin_right));
        FeatureFlags.UiFlags.subtitleMarginBottom = Preferences.getInt("subtitle_margin_bottom", resources.getInteger(R.integer.editor_subtitle_margin_bottom));
        FeatureFlags.UiFlags.subtitlePaddingX = Preferences.getInt("subtitle_padding_x", resources.getInteger(R.integer.editor_subtitle_padding_x));
        FeatureFlags.UiFlags.subtitlePaddingY = Preferences.getInt("subtitle_padding_y", resources.getInteger(R.integer.editor_subtitle_padding_y));
        FeatureFlags.UiFlags.subtitleLines = Preferences.getInt("subtitle_lines", resources.getInteger(R.integer.editor_subtitle_lines));

        FeatureFlags.UiFlags.subtitleFontFace = "Roboto";
        FeatureFlags.UiFlags.subtitleFontFace2 = "Roboto";

        FeatureFlags.UiFlags.subtitleLinesSplitMode = 0;
        FeatureFlags.UiFlags.subtitleFontSizes = resources.getIntArray(R.array.subtitle_values);
        FeatureFlags.UiFlags.subtitleFontSizeLabels = resources.getStringArray(R.array.subtitle_labels);

        FeatureFlags.UiFlags.subtitleFontSizeEnabled = true;
        FeatureFlags.UiFlags.subtitleFontColorEnabled = true;
        FeatureFlags.UiFlags.subtitleAlignmentEnabled = true;
        FeatureFlags.UiFlags.subtitleLinesSwapSizeEnabled = false;
        FeatureFlags.UiFlags.subtitleUppercase = false;

        // Zero here matches the default customizePersonalization uses when the server omits
        // max_export_size.
        FeatureFlags.SyncFlags.maxExportSizeKb = 0;
        FeatureFlags.TimingFlags.warmStart = true;
        FeatureFlags.TimingFlags.categoriesEnabled = true;
        FeatureFlags.SyncFlags.descriptionEnabled = true;
        FeatureFlags.SyncFlags.tagsEnabled = true;
        FeatureFlags.SyncFlags.destinationEnabled = false;
        // Labels and values come from two resource arrays read in the same order, so index i of
        // one pairs with index i of the other. customizePersonalization relies on that pairing
        // when it filters transitions.
        FeatureFlags.GeneralFlags.transitionLabels = Arrays.asList(resources.getStringArray(R.array.editor_video_transitions_labels));
        FeatureFlags.GeneralFlags.transitionValues = Arrays.asList(resources.getStringArray(R.array.editor_video_transitions_values));
        FeatureFlags.GeneralFlags.effectNames = Arrays.asList(resources.getStringArray(R.array.effect_values));
        FeatureFlags.GeneralFlags.pipCutMarginMs = resources.getInteger(R.integer.editor_default_pip_cut_margin);
        FeatureFlags.GeneralFlags.pipModeEnabled = resources.getBoolean(R.bool.editor_default_pip_mode);
        FeatureFlags.GeneralFlags.pipAudioEnabled = resources.getInteger(R.integer.editor_default_pip_audio_enabled)==1;
        FeatureFlags.GeneralFlags.autoSync = true;
        FeatureFlags.GeneralFlags.textOverlayLabels = Arrays.asList(resources.getStringArray(R.array.editor_text_overlay_labels));
        FeatureFlags.GeneralFlags.textOverlayValues = Arrays.asList(resources.getStringArray(R.array.editor_text_overlay_values));

        // These four flags start off here. They are later overwritten by customizePersonalization
        // and customizePlan, and whichever of those runs last wins.
        FeatureFlags.TimingFlags.preloadEnabled = false;
        FeatureFlags.TimingFlags.compressEnabled = false;
        FeatureFlags.TimingFlags.cacheFlag = true;
        FeatureFlags.TimingFlags.strictMode = false;

        // Both stores are loaded here so presets exist before any server configuration arrives;
        // customizePersonalization later replaces them.
        CameraPresetStore.getInstance().load(context, true);
        ExportPresetManager.getInstance().load(context, true);
    }

    /**
     * Overrides the setup defaults with a server Configuration. personalization is dereferenced
     * without a check, so it must be non-null. subtitles and features may each be null, in which
     * case that group keeps its current values; a null presets map instead sends null to both
     * preset stores. The method ends by storing categories and destination, deriving the switches
     * that depend on them, and rebuilding URLs from personalization.url.
     */
    protected void customizePersonalization(Context context, Configuration configuration) {
        Log2.debug(TAG, "customizePersonalization");
        Resources resources = context.getResources();

        FeatureFlags.TimingFlags.preloadEnabled = configuration.personalization.isClipsEnabled();
        FeatureFlags.TimingFlags.compressEnabled = configuration.personalization.isRecordsEnabled();
        FeatureFlags.TimingFlags.cacheFlag = configuration.personalization.isPicturesEnabled();
        FeatureFlags.TimingFlags.strictMode = configuration.personalization.isSassetsEnabled();

        Map<String, Object> subtitleMap = configuration.subtitles;
        // Animation stays on only when the server sends no subtitle settings. Any subtitle map,
        // even an empty one, turns it off.
        FeatureFlags.UiFlags.animate = subtitleMap == null;
        if (subtitleMap != null) {
            // Each key falls back to a resource or constant default rather than the current flag.
            // As a result, keys missing from the map reset to defaults instead of keeping the
            // user's preferences.
            int alignment = ConfigMapReader.getInt(subtitleMap, "alignment", resources.getInteger(R.integer.editor_subtitle_alignment));
            int marginLeft = ConfigMapReader.getInt(subtitleMap, "margin_left", resources.getInteger(R.integer.editor_subtitle_margin_left));
            int marginRight = ConfigMapReader.getInt(subtitleMap, "margin_right", resources.getInteger(R.integer.editor_subtitle_margin_right));
            int marginBottom = ConfigMapReader.getInt(subtitleMap, "margin_bottom", resources.getInteger(R.integer.editor_subtitle_margin_bottom));
            int paddingX = ConfigMapReader.getInt(subtitleMap, "padding_x", resources.getInteger(R.integer.editor_subtitle_padding_x));
            int paddingY = ConfigMapReader.getInt(subtitleMap, "padding_y", resources.getInteger(R.integer.editor_subtitle_padding_y));
            int lines = ConfigMapReader.getInt(subtitleMap, "lines", resources.getInteger(R.integer.editor_subtitle_lines));
            int linesSplitMode = ConfigMapReader.getInt(subtitleMap, "lines_split_mode", 0);
            String textColor = ConfigMapReader.getString(subtitleMap, "text_color", "#ffffff");
            String backgroundColor = ConfigMapReader.getString(subtitleMap, "background_color", "#80000000");
            // Reads background_mode first, then falls back to the key mode, and finally to the
            // resource value.
            int backgroundMode = ConfigMapReader.getInt(subtitleMap, "background_mode", ConfigMapReader.getInt(subtitleMap, "mode", resources.getInteger(R.integer.editor_subtitle_background_mode)));
            int fontSize = ConfigMapReader.getInt(subtitleMap, "font_size", 48);
            // Unlike the font face, the second size does not follow font_size; it falls back to 48
            // on its own.
            int fontSize2 = ConfigMapReader.getInt(subtitleMap, "font_size_2", 48);
            String fontFace = ConfigMapReader.getString(subtitleMap, "font_face", "Roboto");
            // The second face defaults to the first one read above, so a map with only font_face
            // sets both faces.
            String fontFace2 = ConfigMapReader.getString(subtitleMap, "font_face_2", fontFace);
            int[] fontSizeValues = ConfigMapReader.getIntArray(subtitleMap, "font_size_values", resources.getIntArray(R.array.subtitle_values));
            String[] fontSizeLabels = ConfigMapReader.getStringArray(subtitleMap, "font_size_labels", resources.getStringArray(R.array.subtitle_labels));
            boolean fontSizeEnabled = ConfigMapReader.getBoolean(subtitleMap, "font_size_enabled", true);
            boolean fontColorEnabled = ConfigMapReader.getBoolean(subtitleMap, "font_color_enabled", true);
            boolean alignmentEnabled = ConfigMapReader.getBoolean(subtitleMap, "alignment_enabled", true);
            boolean linesSwapSizeEnabled = ConfigMapReader.getBoolean(subtitleMap, "lines_swap_size_enabled", false);
            boolean uppercase = ConfigMapReader.getBoolean(subtitleMap, "uppercase", false);
            FeatureFlags.UiFlags.subtitleAlignment = alignment;
            FeatureFlags.UiFlags.subtitleMarginLeft = marginLeft;
            FeatureFlags.UiFlags.subtitleMarginRight = marginRight;
            FeatureFlags.UiFlags.subtitleMarginBottom = marginBottom;
            FeatureFlags.UiFlags.subtitlePaddingX = paddingX;
            FeatureFlags.UiFlags.subtitlePaddingY = paddingY;
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A bad
            // background_color or text_color from the server therefore aborts the rest of this
            // method, leaving earlier flags already changed.
            FeatureFlags.UiFlags.subtitleBackgroundColor = Color.parseColor(backgroundColor);
            FeatureFlags.UiFlags.subtitleBackgroundMode = backgroundMode;
            FeatureFlags.UiFlags.subtitleLines = lines;
            FeatureFlags.UiFlags.subtitleTextColor = Color.parseColor(textColor);
            FeatureFlags.UiFlags.subtitleFontSize = fontSize;
            FeatureFlags.UiFlags.subtitleFontSize2 = fontSize2;
            FeatureFlags.UiFlags.subtitleFontFace = fontFace;
            FeatureFlags.UiFlags.subtitleFontFace2 = fontFace2;
            FeatureFlags.UiFlags.subtitleLinesSplitMode = linesSplitMode;
            FeatureFlags.UiFlags.subtitleUppercase = uppercase;
            FeatureFlags.UiFlags.subtitleFontSizes = fontSizeValues;
            FeatureFlags.UiFlags.subtitleFontSizeLabels = fontSizeLabels;
            FeatureFlags.UiFlags.subtitleFontSizeEnabled = fontSizeEnabled;
            FeatureFlags.UiFlags.subtitleFontColorEnabled = fontColorEnabled;
            FeatureFlags.UiFlags.subtitleAlignmentEnabled = alignmentEnabled;
            FeatureFlags.UiFlags.subtitleLinesSwapSizeEnabled = linesSwapSizeEnabled;
        }

        Map<String, Object> featureMap = configuration.features;
        if (featureMap != null) {
            int maxExportSize = ConfigMapReader.getInt(featureMap, "max_export_size", 0);
            // A null default means an absent key leaves the current lists untouched, while an
            // empty array clears them.
            String[] transitions = ConfigMapReader.getStringArray(featureMap, "transitions", null);
            String[] effects = ConfigMapReader.getStringArray(featureMap, "effects", null);

            FeatureFlags.SyncFlags.maxExportSizeKb = maxExportSize;

            // Keeps only server transitions that also appear in the resource values, in server
            // order, and takes each label from the matching resource index. For example, server
            // [b, x, a] with resource values [a, b] and labels [A, B] gives values [b, a] and
            // labels [B, A], and x is dropped. A duplicate in the server list appears twice.
            if(transitions != null) {
                String[] tLabels = resources.getStringArray(R.array.editor_video_transitions_labels);
                String[] tValues = resources.getStringArray(R.array.editor_video_transitions_values);
                List list0 = new ArrayList();
                List list1 = new ArrayList();
                for(int i = 0; i < transitions.length; i++) {
                    String tResult = transitions[i];
                    for(int j = 0; j < tValues.length; j++) {
                        String tValue = tValues[j];
                        if (tResult.equals(tValue)) {
                            list0.add(tResult);
                            list1.add(tLabels[j]);
                            break;
                        }
                    }
                }
                FeatureFlags.GeneralFlags.transitionValues = list0;
                FeatureFlags.GeneralFlags.transitionLabels = list1;
            }

            // Filters effects the same way but without labels, so unknown names are dropped and
            // the server order is kept.
            if(effects != null) {
                String[] effectValues = resources.getStringArray(R.array.effect_values);
                List list0 = new ArrayList();
                for(int i = 0; i < effects.length; i++) {
                    String eResult = effects[i];
                    for(int j = 0; j < effectValues.length; j++) {
                        String eValue = effectValues[j];
                        if (eResult.equals(eValue)) {
                            list0.add(eResult);
                            break;
                        }
                    }
                }
                FeatureFlags.GeneralFlags.effectNames = list0;
            }
        }

        // The setPresets calls run even without a preset map, passing null. A map lacking a camera
        // or export key also yields null for that store.
        Map<String, List<Preset>> presetMap = configuration.presets;
        List list0 = null;
        List list1 = null;
        if(presetMap != null) {
            list0 = presetMap.get("camera");
            list1 = presetMap.get("export");
        }
        CameraPresetStore.getInstance().setPresets(list0);
        ExportPresetManager.getInstance().setPresets(list1);

        this.categories = configuration.categories;
        this.destination = configuration.destination;

        FeatureFlags.TimingFlags.warmStart = false;
        // Uses getCategories, so a configuration without categories still enables them when
        // non-empty defaults exist. Only an empty list, or empty defaults, turns them off.
        FeatureFlags.TimingFlags.categoriesEnabled = getCategories().size() > 0;
        FeatureFlags.SyncFlags.destinationEnabled = destination != null;
        FeatureFlags.analyticsEnabled = true;

        // Runs last so the service reset sees the URLs from this configuration.
        buildUrls(configuration.personalization.url);
    }

    /**
     * Applies plan entitlements over the same timing flags customizePersonalization sets, so
     * whichever runs later wins. A null plan restores the setup values, sets the participant count
     * to 2 and turns analytics off.
     */
    protected void customizePlan(Plan plan) {
        boolean valid = plan != null;
        Log2.debug(TAG, "customizePlan " + valid);
        if(valid) {
            FeatureFlags.analyticsEnabled = plan.isCast();

            FeatureFlags.TimingFlags.count = plan.getParticipants();
            FeatureFlags.TimingFlags.preloadEnabled = plan.shouldUploadClips();
            FeatureFlags.TimingFlags.compressEnabled = plan.shouldUploadRecords();
            FeatureFlags.TimingFlags.cacheFlag = plan.shouldEnablePictures();
            FeatureFlags.TimingFlags.strictMode = plan.shouldDownloadSassets();

            // warmStart is always the inverse of isCast, the same value the analytics flag took
            // above.
            FeatureFlags.TimingFlags.warmStart = !plan.isCast();
        }
        else {
            FeatureFlags.analyticsEnabled = false;
            FeatureFlags.TimingFlags.count = 2;
            FeatureFlags.TimingFlags.preloadEnabled = false;
            FeatureFlags.TimingFlags.compressEnabled = false;
            FeatureFlags.TimingFlags.cacheFlag = true;

            FeatureFlags.TimingFlags.warmStart = true;
            FeatureFlags.TimingFlags.strictMode = false;
        }
    }

    public List getCategories() {
        return categories != null ? categories : defaultCategories;
    }

    /**
     * Flattens the categories into three parallel arrays under the keys labels, images and values;
     * index i of each array describes the same category. Every element must be a Category or the
     * cast throws.
     */
    public Bundle getCategoriesBundle() {
        Bundle bundle = new Bundle();
        List list = getCategories();
        int count = list.size();
        String[] images = new String[count];
        String[] labels = new String[count];
        int[] values = new int[count];
        for(int i = 0; i < count; i++) {
            Category category = (Category) list.get(i);
            images[i] = category.icon;

            // Icons get a cat_ prefix unless they already have one: "music" becomes "cat_music"
            // and "cat_music" stays as is. A null icon stays null.
            if ((images[i] != null) && (!images[i].startsWith("cat_"))) {
                images[i] = "cat_" + images[i];
            }

            labels[i] = category.name;
            values[i] = category.id;
        }
        bundle.putStringArray("labels", labels);
        bundle.putStringArray("images", images);
        bundle.putIntArray("values", values);
        return bundle;
    }

    /**
     * A linear search that returns the first category with that id, or null when none matches. It
     * searches the defaults when no server categories are set.
     */
    public Category findCategory(int category) {
        for(Object item : getCategories()) {
            Category category0 = (Category) item;
            if (category0.id == category) return category0;
        }
        return null;
    }

    public Destination getDestination() {
        return destination;
    }

    /**
     * Returns the stored destination only when its id equals the argument; a null destination
     * always gives null.
     */
    public Destination findDestination(long id) {
        return destination != null && destination.id == id ? destination : null;
    }

    /**
     * setup runs first to restore every default flag and reload presets. Server categories and
     * destination are then cleared, so getCategories falls back to the defaults.
     */
    protected void reset(Context context) {
        setup(context);
        categories = null;
        destination = null;
    }

	/**
	 * Copies editor preferences into EditorTiming and FeatureFlags and returns true if any value
	 * differed. needsRefresh is set before any comparison, so it is raised even when nothing
	 * changed. Fade preferences are multiplied by 1000 and the transition preference by 500, so a
	 * fade of 3 becomes 3000 and a transition of 2 becomes 1000.
	 */
	public boolean applyEditorSettings(Resources resources) {
		EditorTiming.needsRefresh = true;
        boolean changed = false;
        int audioFadeInS = Preferences.getInt("editor_audio_fade_in", resources.getInteger(R.integer.editor_default_audio_fade_in_duration));
        int audioFadeOutS = Preferences.getInt("editor_audio_fade_out", resources.getInteger(R.integer.editor_default_audio_fade_out_duration));
        int transitionDurationS2 = Preferences.getInt("editor_duration_transition", resources.getInteger(R.integer.editor_default_transition_duration)) * 500;
        int pipForceRedraw = Preferences.getInt("editor_pip_force_redraw", resources.getInteger(R.integer.editor_default_pip_redraw_mode));

		if (EditorTiming.audioFadeIn != audioFadeInS * 1000) {
			EditorTiming.audioFadeIn = audioFadeInS * 1000;
			changed = true;
		}

        if (EditorTiming.audioFadeOut != audioFadeOutS * 1000) {
			EditorTiming.audioFadeOut = audioFadeOutS * 1000;
			changed = true;
		}

        if (EditorTiming.transitionDuration != transitionDurationS2) {
			EditorTiming.transitionDuration = transitionDurationS2;
			changed = true;
		}

        // The redraw mode is stored as an int, and only 1 counts as enabled.
        boolean updatePipForceRedraw = pipForceRedraw == 1;
        if (EditorTiming.pipForceRedraw != updatePipForceRedraw) {
			EditorTiming.pipForceRedraw = updatePipForceRedraw;
			changed = true;
		}

        // From here on the current flag serves as the preference default, so an unset key leaves
        // that flag unchanged and does not count as a change.
        boolean pipModeEnabled = Preferences.getBoolean("editor_pip_mode_enabled", FeatureFlags.GeneralFlags.pipModeEnabled);
        if (pipModeEnabled != FeatureFlags.GeneralFlags.pipModeEnabled) {
            FeatureFlags.GeneralFlags.pipModeEnabled = pipModeEnabled;
            changed = true;
        }

        int pipCutMarginS = Preferences.getInt("editor_pip_cut_margin", FeatureFlags.GeneralFlags.pipCutMarginMs);
        if (pipCutMarginS != FeatureFlags.GeneralFlags.pipCutMarginMs) {
            FeatureFlags.GeneralFlags.pipCutMarginMs = pipCutMarginS;
            changed = true;
        }

        // When the stored transition differs from the current one, the value just read is written
        // back under the same key before the flag is updated.
        String labelValue = Preferences.getStringWithDefault("editor_default_transition", FeatureFlags.GeneralFlags.defaultTransition);
        if (!FeatureFlags.GeneralFlags.defaultTransition.equals(labelValue)) {
            Preferences.putString("editor_default_transition", labelValue);
            FeatureFlags.GeneralFlags.defaultTransition = labelValue;
            changed = true;
        }

        // PiP audio is stored as 1 or 0, and the current flag is encoded the same way for the
        // default. Any stored value other than 1 reads as false.
        boolean pipAudioEnabled = Preferences.getInt("editor_pip_audio_enabled", FeatureFlags.GeneralFlags.pipAudioEnabled?1:0)==1;
        if (pipAudioEnabled != FeatureFlags.GeneralFlags.pipAudioEnabled) {
            FeatureFlags.GeneralFlags.pipAudioEnabled = pipAudioEnabled;
            changed = true;
        }

		return changed;
	}

    /**
     * Re-reads the subtitle layout preferences and returns true if any flag was updated. Each read
     * defaults to the current flag, so missing keys change nothing. Font size, color and alignment
     * are not read here; saveSubtitleStyle sets those directly.
     */
    public boolean applySubtitleSettings() {
        boolean changed = false;

        int updatedSubtitleSize = Preferences.getInt("subtitle_mode", FeatureFlags.UiFlags.subtitleBackgroundMode);
        if(updatedSubtitleSize != FeatureFlags.UiFlags.subtitleBackgroundMode) {
            FeatureFlags.UiFlags.subtitleBackgroundMode = updatedSubtitleSize;
            changed = true;
        }

        int updatedSubtitleLines = Preferences.getInt("subtitle_lines", FeatureFlags.UiFlags.subtitleLines);
        if(updatedSubtitleLines != FeatureFlags.UiFlags.subtitleLines) {
            FeatureFlags.UiFlags.subtitleLines = updatedSubtitleLines;
            changed = true;
        }

        int updatedSubtitlePadding = Preferences.getInt("subtitle_padding_x", FeatureFlags.UiFlags.subtitlePaddingX);
        if(updatedSubtitlePadding != FeatureFlags.UiFlags.subtitlePaddingX) {
            FeatureFlags.UiFlags.subtitlePaddingX = updatedSubtitlePadding;
            changed = true;
        }

        updatedSubtitlePadding = Preferences.getInt("subtitle_padding_y", FeatureFlags.UiFlags.subtitlePaddingY);
        if(updatedSubtitlePadding != FeatureFlags.UiFlags.subtitlePaddingY) {
            FeatureFlags.UiFlags.subtitlePaddingY = updatedSubtitlePadding;
            changed = true;
        }

        int updatedSubtitleMargin = Preferences.getInt("subtitle_margin_left", FeatureFlags.UiFlags.subtitleMarginLeft);
        if(updatedSubtitleMargin != FeatureFlags.UiFlags.subtitleMarginLeft) {
            FeatureFlags.UiFlags.subtitleMarginLeft = updatedSubtitleMargin;
            changed = true;
        }

        updatedSubtitleMargin = Preferences.getInt("subtitle_margin_right", FeatureFlags.UiFlags.subtitleMarginRight);
        if(updatedSubtitleMargin != FeatureFlags.UiFlags.subtitleMarginRight) {
            FeatureFlags.UiFlags.subtitleMarginRight = updatedSubtitleMargin;
            changed = true;
        }

        updatedSubtitleMargin = Preferences.getInt("subtitle_margin_bottom", FeatureFlags.UiFlags.subtitleMarginBottom);
        if(updatedSubtitleMargin != FeatureFlags.UiFlags.subtitleMarginBottom) {
            FeatureFlags.UiFlags.subtitleMarginBottom = updatedSubtitleMargin;
            changed = true;
        }

        return changed;
    }

	/**
	 * Persists and applies size, color and alignment together, so the live flags match the
	 * preferences without a further apply call. Only the first font size is updated;
	 * subtitleFontSize2 keeps its value.
	 */
	public void saveSubtitleStyle(int size, int color, int alignment) {
		Preferences.putInt("subtitle_text_size", size);
        FeatureFlags.UiFlags.subtitleFontSize = size;

		Preferences.putInt("subtitle_text_color", color);
        FeatureFlags.UiFlags.subtitleTextColor = color;

		Preferences.putInt("subtitle_alignment", alignment);
        FeatureFlags.UiFlags.subtitleAlignment = alignment;
	}

}
