package app.callbacks;

import android.view.View;

import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Project;

/** The editor's project and the screens it opens. */
public interface EditorController {
    Project getProject();

    /** fromTimeline: the asset was just added and goes away when its editor is cancelled. */
    void openAssetEditor(Asset asset, boolean fromTimeline);

    void showImportMenu(View view);

    void openGallery(boolean multiple, View view);

    void openCamera();

    void openMenuOverlay(View view);

    void openSubtitle(View view);

    void onLogoClick(View view);

    void openPrerollEditor(View view, boolean postroll);

    void openProjectInfo();

    void openExportSettings();

    void openSubtitleSettings();

    void onEditorIdle();
}
