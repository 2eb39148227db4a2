/*
 * Static helpers that inspect a media source, given as a local path or a URI string, using
 * MediaExtractor or metadata lookups. setDataSource chooses how the extractor is opened.
 * findTrackFormat and getDurationMs each create their own extractor and release it in finally,
 * even when reading fails. Both turn a failure into a neutral result, null or 0, instead of
 * throwing.
 */
package app.media2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.log.Log2;
import app.media.MediaUtil;

import java.io.IOException;

public abstract class MediaFormatUtil {
    private static final String LOG_TAG = "MediaParserTask";

    private static void setDataSource(Context context, MediaExtractor extractor, String inputUri) throws IOException {
        // Local files are opened by path; anything else is parsed as a Uri and opened through the
        // context with no extra headers.
        if (MediaUtil.isLocalFile(inputUri)) {
            extractor.setDataSource(inputUri);
        } else {
            extractor.setDataSource(context, Uri.parse(inputUri), null);
        }
    }

    public static @Nullable MediaFormat findTrackFormat(Context context, String inputUri, String type) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaFormat trackFormat = null;
        // Any exception while opening or scanning is swallowed, so callers get null both when no
        // track matches and when the source cannot be read.
        try {
            setDataSource(context, mediaExtractor, inputUri);
            int trackCount = mediaExtractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // This is a prefix match, so a type of "video/" picks the first video track
                // whatever its codec; later matching tracks are ignored.
                if (mime.startsWith(type)) {
                    trackFormat = format;
                    break;
                }
            }
        } catch (Exception ie) {
        } finally {
            mediaExtractor.release();
        }
        return trackFormat;
    }

    /** The container's mime type, "" when unknown. */
    public static String getFormatName(Context context, String inputUri) {
        String mime = MediaUtil.getMetadata(context, inputUri, MediaMetadataRetriever.METADATA_KEY_MIMETYPE)[0];
        return mime != null ? mime : "";
    }

    /**
     * Returns the absolute difference in milliseconds between the video and audio track durations,
     * or 0 when either duration is unknown.
     */
    public static long getDurationMs(Context context, String inputUri) {
        long videoDuration = 0;
        long audioDuration = 0;
        long duration = 0;

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            setDataSource(context, mediaExtractor, inputUri);
            int trackCount = mediaExtractor.getTrackCount();

            for (int i = 0;i < trackCount; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);

                // Once both durations are known, the remaining tracks are skipped.
                if( videoDuration != 0 && audioDuration != 0) continue;

                if (!format.containsKey(MediaFormat.KEY_DURATION) || !format.containsKey(MediaFormat.KEY_MIME)) {
                    continue;
                }

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;

                try {
                    // KEY_DURATION is in microseconds, and dividing by 1000 gives milliseconds;
                    // for example, 10,000,000 becomes 10000.
                    duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                    // A mime containing neither word changes neither duration. If two tracks of
                    // one kind come before the other kind is found, the later one overwrites the
                    // earlier.
                    if(mime.contains("video")) {
                        videoDuration = duration;
                    } else if(mime.contains("audio")) {
                        audioDuration = duration;
                    }
                }catch (Exception ignored) {
                    Log2.warn(LOG_TAG, "MediaExtractor failed duration on " + inputUri );
                }
            }
        } catch (Exception e) {
            Log2.warn(LOG_TAG, "MediaExtractor failed on " + inputUri);
        } finally {
            mediaExtractor.release();
        }

        // For example, video at 10000 ms and audio at 9950 ms give 50; a file with no audio track
        // gives 0.
        if( videoDuration != 0 && audioDuration != 0 ){
            duration = Math.abs(videoDuration - audioDuration);
        } else {
            duration = 0;
        }

        return duration;
    }
}
