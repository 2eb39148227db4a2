/*
 * Base adapter that adds swipe-to-delete to ChipSelection and owns at most one ItemTouchHelper.
 * attachSwipe and attachSwipeWithOffsets build a SwipeToDeleteCallback over the adapter's own
 * items list and the adapter itself, detaching any earlier helper first. Detaching the adapter
 * from the RecyclerView drops the helper.
 */
package app.recycler;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler2.ChipSelection;

import java.util.List;

public abstract class SwipeableAdapter<T, VH> extends ChipSelection<T> {
    private ItemTouchHelper itemTouchHelper;
    public static int defaultPosition = -1;

    public SwipeableAdapter(List items, ChipSelection.ChipSelectionListener itemListener) {
        super(items, itemListener);
    }

    public void attachSwipe(RecyclerView recyclerView, SwipeDeleteListener listener) {
        attachSwipeWithOffsets(recyclerView, listener, 0, 0);
    }

    /**
     * A nonzero offsetLeft is passed on as the icon resource and a nonzero offsetRight as the
     * snackbar message resource; zero keeps the callback's defaults.
     */
    public void attachSwipeWithOffsets(RecyclerView recyclerView, SwipeDeleteListener listener, int offsetLeft, int offsetRight) {
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);

        SwipeToDeleteCallback swipeDeleteCallback = new SwipeToDeleteCallback(items, this, recyclerView, listener);

        if (offsetLeft != 0)
            swipeDeleteCallback.setIconRes(offsetLeft);

        if (offsetRight != 0)
            swipeDeleteCallback.setMessageRes(offsetRight);

        itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
    }
}
