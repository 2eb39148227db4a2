package app.res2;

import com.feelmatic.trial.R;

public abstract class IdRes {
    public static final int title = R.id.title;
    public static final int icon = R.id.icon;
    public static final int contentContainer = R.id.contentContainer;
    public static final int controlsView = R.id.controlsView;
    public static final int videoContainer = R.id.videoContainer;
    public static final int videoView = R.id.videoView;
    public static final int fieldsContainer = R.id.fieldsContainer;
    public static final int categoryLayout = R.id.categoryLayout;
    public static final int categoryInput = R.id.categoryInput;
    public static final int titleLayout = R.id.titleLayout;
    public static final int titleInput = R.id.titleInput;
    public static final int textLayout = R.id.textLayout;
    public static final int textInput = R.id.textInput;
    public static final int progressBar = R.id.progressBar;
    public static final int playButton = R.id.playButton;
    public static final int generalSection = R.id.generalSection;
    public static final int presetSection = R.id.presetSection;
    public static final int videoSection = R.id.videoSection;
    public static final int audioSection = R.id.audioSection;
    public static final int exposure_bar = R.id.exposure_bar;
    public static final int exposure_text = R.id.exposure_text;
    public static final int seek_bar = R.id.seek_bar;
    public static final int top_bar = R.id.top_bar;
    public static final int elapsed_text = R.id.elapsed_text;
    public static final int bottom_bar = R.id.bottom_bar;
    public static final int focus_ring = R.id.focus_ring;
    public static final int toggle_button = R.id.toggle_button;
    public static final int capture_button = R.id.capture_button;
    public static final int reset_button = R.id.reset_button;
    public static final int switch_button = R.id.switch_button;
    public static final int drawer_layout = R.id.drawer_layout;
}
