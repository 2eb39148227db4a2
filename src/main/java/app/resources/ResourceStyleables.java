package app.resources;

import com.feelmatic.trial.R;

public abstract class ResourceStyleables {
    public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
    public static final int[] surfacePlayerAttrs = R.styleable.ViewSurfacePlayer;
    public static final int[] viewSeekbarAttrs = R.styleable.ViewSeekbar;
    public static final int[] ButtonAction = R.styleable.ButtonAction;
}
