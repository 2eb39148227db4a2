package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import app.log.Log2;

public abstract class MediaStoreUtils {
    private static final String TAG = "MediaStoreUtils";
    private static final String FOLDER = "Feelmatic";

    // A new pending entry of the shared Movies collection for an export.
    public static Uri insertMovieVideo(Context context) {
        String name = "feelmatic_" + System.currentTimeMillis();
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, name + ".mp4", "video/mp4", true);
    }

    // A new entry of the shared Pictures collection for a captured photo.
    public static Uri insertImage(Context context) {
        String name = "feelmatic_" + System.currentTimeMillis();
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, name + ".jpg", "image/jpeg", false);
    }

    // Before Android Q a movie is a plain path (the export writes a file, the scanner publishes it) and a photo an
    // entry for a file of the public folder; from Q on both are entries of the collection, the movie pending.
    private static Uri insert(Context context, Uri collection, String directory, String name, String mimeType, boolean pending) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(directory), FOLDER);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                Log2.warn(TAG, "Can't create " + folder);
                return null;
            }
            if (pending) {
                return Uri.parse(new File(folder, name).getPath());
            }
            values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getPath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + FOLDER);
            if (pending) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
        }
        try {
            return context.getContentResolver().insert(collection, values);
        } catch (Exception e) {
            Log2.warnWithException(TAG, "insert " + name, e);
            return null;
        }
    }

    // Publishes a finished entry: clears its pending flag, or has the media scanner add the file.
    public static void clearPending(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void takeReadPermission(Context context, Uri uri) {
        takePersistentPermission(context, uri, false);
    }

    // Keeps the access granted to a picked document or tree after restarts.
    public static void takePersistentPermission(Context context, Uri uri, boolean write) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        try {
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            Log2.warn(TAG, "No persistable permission for " + uri);
        }
    }
}
