package app.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import app.log.Log2;

/**
 * Helpers over a media given as a file path or a uri string (file://, content://); remote urls are not accessible.
 */
public abstract class MediaUtil {
    private static final String TAG = "MediaUtil";

    // A path of the file system rather than a uri.
    public static boolean isLocalFile(String path) {
        return path != null && path.startsWith(File.separator);
    }

    private static File toFile(String path) {
        if (isLocalFile(path)) {
            return new File(path);
        }
        Uri uri = Uri.parse(path);
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    private static ParcelFileDescriptor open(Context context, String path) {
        Uri uri = Uri.parse(path);
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        try {
            return context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (Exception ignored) {
        }
    }

    // The media can be read here: a file that is there, or a content uri that opens.
    public static boolean isAccessible(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = toFile(path);
        if (file != null) {
            return file.isFile();
        }
        ParcelFileDescriptor pfd = open(context, path);
        if (pfd != null) {
            close(pfd);
            return true;
        }
        return false;
    }

    public static long getFileSize(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return 0L;
        }
        File file = toFile(path);
        if (file != null) {
            return file.length();
        }
        ParcelFileDescriptor pfd = open(context, path);
        if (pfd == null) {
            return 0L;
        }
        long size = pfd.getStatSize();
        close(pfd);
        return Math.max(size, 0L);
    }

    public static String getMimeType(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = toFile(path);
        if (file == null) {
            return context.getContentResolver().getType(Uri.parse(path));
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    public static boolean isImageFile(Context context, String path) {
        String type = getMimeType(context, path);
        return type != null && type.startsWith("image/");
    }

    public static String getDisplayName(Context context, String path) {
        File file = toFile(path);
        if (file != null) {
            return file.getName();
        }
        Uri uri = Uri.parse(path);
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "getDisplayName " + path + " " + e);
        }
        return uri.getLastPathSegment();
    }

    public static void setDataSource(Context context, MediaMetadataRetriever retriever, String path) {
        if (isLocalFile(path)) {
            retriever.setDataSource(path);
        } else {
            retriever.setDataSource(context, Uri.parse(path));
        }
    }

    // The values of the MediaMetadataRetriever keys, in order; null where the media has none or cannot be read.
    public static String[] getMetadata(Context context, String path, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(context, retriever, path);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "getMetadata " + path + " " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    // Duration in ms, 0 when unknown.
    public static long getDuration(Context context, String path) {
        String duration = getMetadata(context, path, MediaMetadataRetriever.METADATA_KEY_DURATION)[0];
        try {
            return duration != null ? Long.parseLong(duration) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean deleteMedia(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = toFile(path);
        if (file != null) {
            return file.delete();
        }
        try {
            return context.getContentResolver().delete(Uri.parse(path), null, null) > 0;
        } catch (Exception e) {
            Log2.warn(TAG, "deleteMedia " + path + " " + e);
            return false;
        }
    }
}
