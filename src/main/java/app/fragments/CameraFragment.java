/*
 * Subclasses the base camera fragment so that its recorder is a RecordingSession tied to a project
 * and a feelm, both looked up by id through the project and feelm indexes. initRecorder reads
 * those ids from saved state and arguments, creates the session and binds it to the camera
 * controls and the feelm overlay. onSaveInstanceState writes the same two keys back, which lets a
 * recreated fragment rebuild the same session. Feelm picks from the overlay replace the session's
 * feelm and rebind the controls, and one FeatureFlags field decides both stop confirmation and the
 * time limit.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.weldavia.archive.Feelm;
import com.weldavia.archive.project.Project;
import com.weldavia.camera.ViewCameraFeelms;

import app.audio.ChangeState;
import app.audio.FeatureFlags;
import app.index.FeelmIndex;
import app.index.ProjectIndex;
import app.log.Log2;
import app.recording.RecordingSession;
import app.util2.BundleUtils;

public class CameraFragment extends app.camera.CameraFragment implements ViewCameraFeelms.FeelmSelectionListener {

    /**
     * Creates the fragment with the given arguments, which later supply the project_id and
     * feelm_id keys to initRecorder.
     */
    public static CameraFragment newInstance(Bundle args) {
        String TAG = "FragmentCamera";
        Log2.debug(TAG, "newInstance");
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    protected void endActivity() {
        // The cast assumes initRecorder has already run, since that is where recorder becomes a
        // RecordingSession.
        RecordingSession s = (RecordingSession)recorder;
        Activity a = getActivity();
        // Without an attached activity there is nothing to finish, so the ChangeState flags stay
        // untouched as well.
        if (a == null) return;

        // The shared ChangeState flags are raised only when the session mode differs from 1, and
        // they are set before the activity finishes.
        if (s.getMode() != 1) {
            ChangeState.stopRequested = true;
            ChangeState.finishRequested = true;
        }

        a.finish();
    }

    /** Create the recorder,  from scratch or from persisted state. */
    @Override
    protected void initRecorder(Bundle args, Bundle savedInstanceState) {
        // The overlay must be a ViewCameraFeelms, because it receives the feelm id and the
        // selection callbacks.
        ViewCameraFeelms m = (ViewCameraFeelms)overlay;
        String dbid = BundleUtils.getStringWithFallback("project_id", savedInstanceState, args);
        // With no project id the session is built with a null project.
        Project p = dbid != null ? (Project) ProjectIndex.getInstance().findById(dbid) : null;
        // The dbid variable is reused here for the feelm id, looked up under the same saved-state
        // and argument rules as the project id.
        dbid = BundleUtils.getStringWithFallback("feelm_id", savedInstanceState, args);
        Feelm current = null;
        if (dbid != null) {
            current = (Feelm) FeelmIndex.getInstance().findById(dbid);
            // The overlay is given the id only when the index resolves it, so an id with no entry
            // leaves current null and the overlay unset.
            if (current != null) {
                m.setFeelmId(dbid);
            }
        }

        m.setFeelmSelectionListener(this);
        recorder = new RecordingSession(getContext(), p, current);

        cameraControls.setRecording((RecordingSession)recorder);
        m.scheduleScroll();

    }

    @Override
    protected boolean shouldConfirmStop() {
        return FeatureFlags.crashReportingEnabled;
    }

    @Override
    protected boolean isTimeLimited() {
        return !FeatureFlags.crashReportingEnabled;
    }

    @Override
    public void onFeelmSelected(Feelm f) {
        ((RecordingSession)recorder).setFeelm(f);
        // The controls are rebound after the session's feelm changes.
        cameraControls.setRecording(recorder);
    }


    /*   ===================================================================================  */
    //
    //  activity lifecycle callbacks
    //
    /*   ===================================================================================  */


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        RecordingSession s = (RecordingSession) recorder;
        // These keys match the ones initRecorder reads, so a restored fragment finds the same
        // project and feelm.
        out.putString("project_id", s.getProjectId());
        out.putString("feelm_id", s.getFeelmId());
    }
}
