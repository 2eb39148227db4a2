package res;

import com.feelmatic.trial.R;

public abstract class IconRes {
    public static final int ic_notification = R.drawable.ic_notification;
}
