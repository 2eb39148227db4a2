/*
 * Exports a Project to a file in the background. transcode builds a Composition from the project,
 * configures a Transcoder from the preset and the user's preferences, starts it and polls until it
 * stops; progress and the final result reach an ExportListener through onProgressUpdate and
 * onPostExecute on the main thread. setPreset must be called before execute, because transcode
 * reads every encoder setting from the preset, and setBitrateOverride and skipPostroll only take
 * effect if they are set before transcode reads them. Every teardown of the shared transcoder goes
 * through the synchronized releaseTranscoder, and listener calls are suppressed once the task is
 * cancelled.
 */
package app.media2;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Size;

import app.builder.CompositionBuilder;
import app.builder.ExportPresetManager;
import model.Composition;
import app.device.Preferences;
import app.index.ProjectIndex;
import app.log.Log2;
import app.transcoder.Transcoder;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Preroll;
import com.weldavia.archive.project.Project;
import com.weldavia.base.model.Preset;

import java.lang.ref.WeakReference;

public class ProjectExportTask extends AsyncTask<Void, Transcoder.Progress, Boolean> {

    /**
     * Set when transcode begins; the encodeTime reported with progress is measured from this
     * value.
     */
    private long startTimeMillis;

    public interface ExportListener {
        void onProgress(int progress, String output, long encodeTime);
        void onComplete(boolean success, Exception error);
    }

    /**
     * Held weakly, so the running task does not keep the activity reachable.
     */
    private final WeakReference activityRef;
    private ExportListener listener;
    private Project project;
    private Transcoder transcoder;
    /**
     * -1 means no override; any other value replaces the computed video bitrate, in kbps.
     */
    private int overrideBitrate = -1;
    private boolean cancelRequested;
    private Preset preset;
    private String outputUri;
    private Exception error;
    /**
     * Set by the progress callback when the transcoder reports completion and read after polling
     * ends; it is volatile so the polling side sees that write.
     */
    private volatile boolean encoded;

    public ProjectExportTask(Activity activity, Project project, String outputUri, ExportListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.project = project;
        this.listener = listener;
        this.outputUri = outputUri;
    }

    /**
     * Matches the preference text against the localized level labels; a value that matches none of
     * them gives 0.
     */
    private static int videoLevelToCode(String str, Resources res) {
        if (res.getString(R.string.editor_video_level_3_0).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        if (res.getString(R.string.editor_video_level_3_1).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        if (res.getString(R.string.editor_video_level_3_2).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        if (res.getString(R.string.editor_video_level_4_0).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        if (res.getString(R.string.editor_video_level_4_1).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        return 0;
    }

    private static int profileToCode(String str, Resources res) {
        if (res.getString(R.string.editor_video_profile_baseline).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        if (res.getString(R.string.editor_video_profile_main).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        if (res.getString(R.string.editor_video_profile_high).equals(str))
            return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        return 0;
    }

    /**
     * Synchronized and null-checked, so it can be called from the background path and from
     * onCancelled; whichever call comes second finds null and does nothing.
     */
    private synchronized void releaseTranscoder() {
        Log2.debug("ProjectExportTask", "release");
        if (transcoder != null) {
            transcoder.stop();
            transcoder.release();
            transcoder = null;
        }
    }

    /**
     * Only sets a flag; the postroll is left out of the output only if this is called before
     * transcode checks the flag.
     */
    public void skipPostroll() {
        cancelRequested = true;
    }

    protected Boolean transcode(Void... args) {
        startTimeMillis = System.currentTimeMillis();
        Activity activity = (Activity) activityRef.get();
        transcoder = new Transcoder(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            transcoder.setOutputUri(Uri.parse(outputUri));
        } else {
            transcoder.setOutputPath(outputUri);
        }

        long filterDuration = project.getDuration();
        Preroll postroll = project.getPostroll();
        if (postroll != null) {
            // The postroll's length is subtracted whether or not the postroll is skipped; for
            // example, 60000 with a 5000 postroll is trimmed to 55000.
            filterDuration -= postroll.getDuration();
            // When skipping, the postroll is removed only while the composition is built and is
            // put back right after, so the project itself keeps it.
            if (cancelRequested)
                project.removeMedia(postroll);
        }
        Composition filter = CompositionBuilder.buildComposition(project, activity);
        CompositionBuilder.trimToDuration(filter, filterDuration);
        if (postroll != null && cancelRequested)
            project.setPostroll(postroll);

        Resources res = activity.getResources();
        String videoSize = preset.videoSize;
        int videoBitrate = preset.videoBitrate;
        int audioBitrate = preset.audioBitrate;
        int audioChannels = preset.audioChannels;
        int audioSampleRate = preset.audioSampleRate;
        int frameRate = preset.videoFrameRate;
        if (ExportPresetManager.getInstance().hasPresets()) {
            // The bitrate is doubled only when presets are loaded and the preference is on; for
            // example, 4000 kbps becomes 8000.
            videoBitrate *= Preferences.getBoolean(
                    "export_increase_video_bitrate",
                    false) ? 2 : 1;
        }
        // The override is applied after the doubling, so it takes precedence over both the preset
        // and the preference.
        if (overrideBitrate != -1 && overrideBitrate != videoBitrate)
            videoBitrate = overrideBitrate;

        String videoProfile = Preferences.getStringWithDefault(
                "editor_video_profile",
                res.getString(R.string.editor_default_video_profile));
        String videoLevel = Preferences.getStringWithDefault(
                "editor_video_level",
                res.getString(R.string.editor_default_video_level));

        Log2.debug("ProjectExportTask", "startTranscoding v:" + videoSize + " " + videoBitrate + "kbs " + frameRate + "fps a:" + audioBitrate + "kbs " + audioChannels + "/" + audioSampleRate + "hz");
        Log2.debug("ProjectExportTask", ProjectIndex.getInstance().toJson(project));
        // Expects a size string such as "1280x720", which gives width 1280 and height 720; a
        // malformed value throws before the transcoder starts.
        Size parsedVideoSize = Size.parseSize(videoSize);
        transcoder.setAudioChannels(audioChannels);
        transcoder.setAudioSampleRate(audioSampleRate);
        transcoder.setVideoFrameRate(frameRate);
        transcoder.setVideoProfile(profileToCode(videoProfile, res));
        transcoder.setVideoLevel(videoLevelToCode(videoLevel, res));
        // Bitrates here are in kbps while the transcoder takes bits per second, so 8000 becomes
        // 8,000,000.
        transcoder.setVideoBitrate(videoBitrate * 1000);
        transcoder.setAudioBitrate(audioBitrate * 1000);
        transcoder.setVideoSize(parsedVideoSize.getWidth(), parsedVideoSize.getHeight());
        transcoder.setProgressListener(new Transcoder.ProgressListener() {
            @Override
            public void onProgress(Transcoder.Progress progress) {
                if (progress.complete)
                    encoded = true;
                publishProgress(progress);
            }
        });
        transcoder.setComposition(filter);

        Log2.debug("ProjectExportTask", "Transcoder open");
        boolean transcodeStarted = false;
        try {
            // If start throws, the exception is kept in error for onComplete, the transcoder is
            // released and the task returns false.
            transcodeStarted = transcoder.start();
        } catch (Exception e) {
            error = e;
            Log2.errorWithThrowable("ProjectExportTask", "Transcoder failed", e);
            releaseTranscoder();
            return false;
        }
        if (transcodeStarted) {
            // Wait until the transcoder finishes or the task is cancelled
            while (transcoder.isRunning() && !isCancelled()) {
                try {
                    // Polls every 250 ms; an interrupt only ends the current sleep, and the loop
                    // keeps checking.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
        }
        Log2.debug("ProjectExportTask", "Transcoder complete");
        releaseTranscoder();
        // Success needs a completion report from the transcoder and a task that was not cancelled,
        // so a transcoder that stops without reporting completion counts as a failure.
        return encoded && !isCancelled();
    }

    protected void notifyFinished(Boolean result) {
        if (!isCancelled())
            listener.onComplete(result, error);
    }

    protected void notifyProgress(Transcoder.Progress... progress) {
        if (!isCancelled()) {
            long encodeTime = System.currentTimeMillis() - startTimeMillis;
            // Only the first Progress of each batch is used; a fraction of 0.423 is reported as
            // 42, and a complete report is forced to 100.
            float progressPercent = progress[0].fraction * 100f;
            if (progress[0].complete) {
                Log2.debug("ProjectExportTask", "transcoded in " + encodeTime);
                progressPercent = 100f;
            }

            listener.onProgress(
                    (int) progressPercent,
                    progress[0].message,
                    encodeTime);
        }
    }


    public void setBitrateOverride(int bitrate) {
        overrideBitrate = bitrate;
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        return transcode(args);
    }

    @Override
    protected void onCancelled() {
        releaseTranscoder();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyFinished(result);
    }

    @Override
    protected void onProgressUpdate(Transcoder.Progress... progress) {
        notifyProgress(progress);
    }
}
