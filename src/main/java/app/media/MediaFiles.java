package app.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.log.Log2;

public abstract class MediaFiles {

    // Removes a media store entry (content uri) or a file (file uri or plain path).
    public static boolean delete(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new File(uri.getPath()).delete();
        }
        try {
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            Log2.warn("MediaFiles", "delete " + uri + " " + e);
            return false;
        }
    }
}
