package app.callbacks;

import com.weldavia.archive.project.Asset;

/**
 * Changes of the project's assets, told by the timeline and the sub-editors. fromTimeline: the change is final
 * and saved; otherwise it is shown only.
 */
public interface EditorListener {
    void onAssetCreated(Asset asset, int index, boolean fromTimeline);

    void onAssetUpdated(Asset asset, boolean fromTimeline);

    /** The asset changes while it is edited: the preview follows. */
    void onAssetEditing(Asset asset);

    void onAssetMoved(Asset asset);

    void onAssetDeleteRequested(Asset asset);

    void onAssetDeleted(Asset asset, boolean fromTimeline);

    void onViewAssetAdded(Asset asset);

    void onMediaMoved(int fromIndex, int toIndex);

    void onMediaSplit(int index);

    /** Undo (true) or redo (false). */
    void onProjectReloadRequested(boolean undo);
}
