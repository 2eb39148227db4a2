package app.util2;

import android.text.format.DateUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.log.Log2;

public abstract class FormatUtil {

    // "MM:SS.t" (or "H:MM:SS.t"): an editor position with its tenth of a second.
    public static String formatTime(long ms, StringBuilder buf) {
        String time = formatDuration(ms, buf);
        return time + "." + (ms % 1000) / 100;
    }

    // "MM:SS" (or "H:MM:SS"); the buffer may be null.
    public static String formatDuration(long ms, StringBuilder buf) {
        return DateUtils.formatElapsedTime(buf, ms / 1000);
    }

    public static String formatSize(long bytes) {
        return formatSize(bytes, true);
    }

    // SI units (kB, MB: powers of 1000) or binary ones (KiB, MiB: powers of 1024).
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static boolean isMultiline(String text) {
        return text != null && text.indexOf('\n') >= 0;
    }

    // A duration in ms as metadata gives it; 0 when missing or not a number.
    public static long parseDuration(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Writes the text as the one entry fileName of the zip file at zipPath.
    public static boolean writeTextFile(String body, String fileName, String zipPath) {
        if (body == null || zipPath == null) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zip.putNextEntry(new ZipEntry(fileName));
            zip.write(body.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            return true;
        } catch (IOException e) {
            Log2.errorWithThrowable("FormatUtil", "writeTextFile " + zipPath, e);
            return false;
        }
    }

    public static String getFileName(String url) {
        return url != null ? url.substring(url.lastIndexOf('/') + 1) : null;
    }

    public static String formatList(List items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
