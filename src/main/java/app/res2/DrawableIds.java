package app.res2;

import com.feelmatic.trial.R;

public abstract class DrawableIds {
    public static final int expand = R.drawable.expand;
    public static final int collapse = R.drawable.collapse;
    public static final int focus = R.drawable.focus;
    public static final int focus_success = R.drawable.focus_success;
    public static final int focus_fail = R.drawable.focus_fail;
}
