/*
 * Moves a project's stored media paths from absolute file paths to a document-URI form under a
 * fixed folder name, on API level Q and above only. hasStorageAccess checks for persisted access;
 * showStoragePermissionDialog asks the user and openStorageAccess launches the access intent, both
 * attaching the project id under "project_id". migrateProject builds the root URI, rewrites the
 * paths of every media item in the project and saves it as version 2. Below Q these methods do
 * nothing, and hasStorageAccess returns true.
 */
package app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Project;

import app.index.ProjectIndex;
import app.util2.MediaUiUtils;

import app.dialog.ConfirmDialog;
import app.dialog.DialogFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaPathMigrator {
    private final Fragment fragment;
    public MediaPathMigrator(Fragment f) {
        fragment = f;
    }
    /**
     * Only absolute paths that contain the folder as a whole segment are changed, and the split
     * must give exactly two parts; e.g. "/sdcard/clips/a b.mp4" with folder "clips" and uri "U"
     * gives "/sdcard" and "/a b.mp4", producing "U%2Fa%20b.mp4". A folder name that occurs twice
     * leaves the path unchanged.
     */
    private String rewritePath(String path, String uri, String folderName) {
        String result = path;
        if (path.startsWith("/") && path.contains("/" + folderName + "/")) {
            String[] pathParts = path.split("/" + folderName);
            if (pathParts.length == 2) {
                result = uri + pathParts[1].replace(" ", "%20").replace("/", "%2F");
            }
        }
        return result;
    }
    public boolean hasStorageAccess() {
        boolean hasAccess = true;
        // Below Q no persisted access is needed, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasAccess = MediaUiUtils.hasPersistedAccess(fragment.getContext(), "feelmatic");
        }
        return hasAccess;
    }
    public void migrateProject(String projectId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String rootUri = MediaUiUtils.buildDocumentUri(fragment.getContext(), "feelmatic");
            // The id must resolve to a Project; the cast assumes that.
            Project project = (Project) ProjectIndex.getInstance().findById(projectId);
            rewriteMediaPaths(project, rootUri, "feelmatic");
        }
    }
    public void rewriteMediaPaths(Project project, String uri, String folderName) {
        // Gathers every media track entry (each is cast, so each must be a Media), all speeches,
        // and only those layers that are Media.
        List assets = new ArrayList<>();
        if (project.getMediaTrack() != null) {
            for (Asset asset : project.getMediaTrack()) {
                assets.add((Media) asset);
            }
        }
        if (project.getSpeeches() != null) {
            assets.addAll(project.getSpeeches());
        }
        if (project.getLayers() != null) {
            for (Asset asset : project.getLayers()) {
                if (asset instanceof Media) {
                    assets.add((Media) asset);
                }
            }
        }
        // Paths are rewritten in place; any path not matching the pattern is written back as it
        // was.
        for (Media media : (List<Media>) assets) {
            String rewritten = rewritePath(media.getPath(), uri, folderName);
            media.setPath(rewritten);
        }
        // The version is raised and the project saved even when no path changed.
        project.setVersion(2);
        project.save();
    }
    public ConfirmDialog showStoragePermissionDialog(String projectId) {
        ConfirmDialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Returns null below Q; otherwise the dialog's result goes back to the fragment under
            // this request code.
            dialog = ConfirmDialog.newInstance(R.string.dialog_permission_storage_title, R.string.dialog_permission_storage_message, R.string.button_continue, R.string.cancel);
            dialog.putArgument("project_id", projectId);
            dialog.showForResult(fragment, 1501);
        }
        return dialog;
    }
    public void openStorageAccess(String projectId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Activity context = fragment.getActivity();
            Intent intent = MediaUiUtils.createPersistentAccessIntent(context, "feelmatic");
            intent.putExtra("project_id", projectId);
            // The project id rides on the intent itself so it is available with the activity
            // result.
            fragment.startActivityForResult(intent, 1502);
        }
    }
}
