package app.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.log.Log2;

public abstract class FileUtils {
    private static final String TAG = "FileUtils";

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // Copies the stream (closed afterwards) to the file, making its folder.
    public static boolean copyStreamToFile(InputStream in, File dest) {
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log2.errorWithThrowable(TAG, "copy to " + dest, e);
            dest.delete();
            return false;
        }
    }

    public static boolean copyFile(File src, File dest) {
        try {
            return copyStreamToFile(new FileInputStream(src), dest);
        } catch (IOException e) {
            Log2.errorWithThrowable(TAG, "copy " + src, e);
            return false;
        }
    }

    public static boolean copyFile(String src, String dest) {
        return copyFile(new File(src), new File(dest));
    }

    public static boolean renameFile(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        return copyFile(src, dest) && src.delete();
    }

    // The extension of the last path segment with its dot (".png"), or "" when it has none.
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
    }
}
