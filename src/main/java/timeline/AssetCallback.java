package timeline;

import android.view.MotionEvent;

import app.builder.TimelineItemView;

/** What the user does with the items of a timeline track. */
public interface AssetCallback {
    void onAssetDelete(TimelineItemView view);

    void onAssetTap(TimelineItemView view, MotionEvent event);

    void onAssetDoubleTap(TimelineItemView view, MotionEvent event);

    /** toLeft: the item is dragged to the left. */
    void onAssetDrag(TimelineItemView view, MotionEvent event, boolean toLeft);

    /** The item was moved: its times are final. */
    void onAssetDrop(TimelineItemView view);

    /** The item's start or end was dragged. */
    void onAssetEdit(TimelineItemView view, MotionEvent event);
}
