package media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Base of MediaUiUtils: the mail to support, with the ids that let support find the account and device. */
public abstract class MediaBase {

    // The attachment (a zip) is optional.
    public static Intent buildShareIntent(Context context, String subject, String uid, String deviceId, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(attachment != null ? "application/zip" : "message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "uid: " + uid + "\ndevice: " + deviceId);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
