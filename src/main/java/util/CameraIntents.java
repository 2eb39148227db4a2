package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/** Video capture by the system camera app, when the device has one. */
public abstract class CameraIntents {

    public static boolean canCreateIntent(Context context) {
        return context != null
                && new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    // The capture intent, limited to the "camera_record_duration" seconds of the args; null without a camera app.
    public static Intent createIntent(Activity parent, Bundle args) {
        if (!canCreateIntent(parent)) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (args != null && args.containsKey("camera_record_duration")) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, args.getInt("camera_record_duration"));
        }
        return intent;
    }
}
