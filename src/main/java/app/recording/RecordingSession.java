package app.recording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import com.weldavia.archive.Clip;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Record;
import com.weldavia.archive.project.Project;
import com.weldavia.base.camera.VideoRecorder;
import com.weldavia.client.transfer.Transferrer;

import java.io.File;
import java.util.Map;

import app.index.RecordIndex;
import app.log.Log2;
import app.media.MediaUtil;

/**
 * The recorder of the camera screen. Each kept recording goes to the event chosen in the drawer (a clip queued for
 * upload), else to the project the editor recorded for (a video of the project, and the recording as the result of
 * the screen), else to today's recording day (a record with its location).
 */
public class RecordingSession extends VideoRecorder {

    public static final int MODE_RECORDING_DAY = 0;
    public static final int MODE_PROJECT = 1;
    public static final int MODE_EVENT = 2;

    private final Context context;
    private final Project project;
    private Feelm feelm;

    public RecordingSession(Context context, Project project, Feelm feelm) {
        this.context = context;
        this.project = project;
        this.feelm = feelm;
    }

    public int getMode() {
        return feelm != null ? MODE_EVENT : project != null ? MODE_PROJECT : MODE_RECORDING_DAY;
    }

    public void setFeelm(Feelm feelm) {
        this.feelm = feelm;
    }

    public String getProjectId() {
        return project != null ? project.getId() : null;
    }

    public String getFeelmId() {
        return feelm != null ? feelm.getId() : null;
    }

    @Override
    public String getTitle() {
        switch (getMode()) {
            case MODE_EVENT:
                return feelm.getTitle();
            case MODE_PROJECT:
                return project.getTitle();
            default:
                return DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE);
        }
    }

    @Override
    public void onFrameCaptured(boolean success, Map<String, String> params) {
        super.onFrameCaptured(success, params);
        if (cancelled || outputPath == null) {
            return;
        }
        File file = new File(outputPath);
        long duration = MediaUtil.getDuration(context, outputPath);
        Log2.debug("RecordingSession", "keep " + outputPath + " mode " + getMode() + " " + duration + "ms");
        switch (getMode()) {
            case MODE_EVENT: {
                Clip clip = new Clip(feelm.getId(), outputPath);
                clip.setDuration(duration);
                clip.setFileSize(file.length());
                clip.setLocation(location);
                clip.setExtra(params);
                feelm.addClip(clip);
                Transferrer.getInstance().add(clip);
                break;
            }
            case MODE_PROJECT:
                project.addVideo(outputPath, file.length(), duration);
                project.save();
                ((Activity) context).setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                break;
            default: {
                Record record = RecordIndex.getInstance().getTodayRegistry(true).createRecord(outputPath, duration, location);
                record.setFileSize(file.length());
                record.setExtra(params);
                record.save();
                break;
            }
        }
    }
}
