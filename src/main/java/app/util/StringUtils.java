package app.util;

import android.text.TextUtils;

import java.io.File;

/** Helpers over plain file paths (no content uris). */
public abstract class StringUtils {

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static long fileLength(String path) {
        return path != null ? new File(path).length() : 0L;
    }

    // A path naming a file that is there.
    public static boolean isValid(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
}
