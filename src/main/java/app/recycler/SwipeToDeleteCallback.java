/*
 * Provides left-swipe deletion with undo for a RecyclerView backed by a list that is changed in
 * place. onSwiped removes the item at once and shows a snackbar. Its undo action reinserts the
 * item at the same position, and any other dismissal confirms the deletion through the listener.
 * During a swipe, onChildDraw paints a coloured background under the uncovered part of the row and
 * a trash icon near its right edge. The default icon and colour are loaded on first use if none
 * were set.
 */
package app.recycler;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Log2;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private RecyclerView.Adapter adapter;
    /**
     * Removed from and reinserted into directly, so it must be the same list the adapter displays.
     */
    private List items;
    private RecyclerView recyclerView;
    /**
     * Uses CLEAR mode, so drawing with it erases the swipe area once a swipe settles back.
     */
    private Paint clearPaint;
    private Drawable icon;
    private Drawable background;
    private Rect iconBounds;
    private boolean iconBoundsReady;
    private SwipeDeleteListener listener;
    private int iconWidth;
    private int iconHeight;
    private static int deleteIconRes = R.drawable.ic_trash_white_36dp;
    private static int accentColorRes = R.color.color_accent;

    private int messageRes = R.string.deleted;

    public SwipeToDeleteCallback(List items, RecyclerView.Adapter adapter, RecyclerView recyclerView, SwipeDeleteListener listener) {
        // No drag directions and left swipes only.
        super(0, ItemTouchHelper.LEFT);

        this.adapter = adapter;
        this.items = items;
        this.recyclerView = recyclerView;
        this.listener = listener;
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Centres the icon vertically and reuses that vertical padding as the right margin. For a 100
     * px row and a 36 px icon: padding is 32, the top is row top + 32, and the icon spans from
     * right − 68 to right − 32.
     */
    private void computeIconBounds(View itemView) {
        if (icon == null)
            setIconRes(deleteIconRes);

        if (background == null)
            setBackgroundColorRes(accentColorRes);

        int itemHeight = itemView.getBottom() - itemView.getTop();
        int top = itemView.getTop() + (itemHeight - iconHeight)/2;
        int padding = (itemHeight - iconHeight)/2;
        int left = itemView.getRight() - padding - iconWidth;
        int right = itemView.getRight() - padding;
        int bottom = top + iconHeight;

        iconBounds = new Rect(left, top, right, bottom);
        iconBoundsReady = true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int position = viewHolder.getAdapterPosition();
        Object item = items.get(position);

        return listener.canDelete(position, item);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // create and show snack bar
        int position = viewHolder.getAdapterPosition();
        // Position and item are captured before removal, so undo and confirmation both refer to
        // the original slot.
        Object item = items.get(position);

        Resources resources = recyclerView.getResources();
        MediaUiUtils.showSnackbar(recyclerView, resources.getString(messageRes), resources.getString(R.string.undo), view -> {
            items.add(position, item);
            adapter.notifyItemInserted(position);
        }, new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar sender, int event) {
                // Only the snackbar's undo action cancels; any other dismissal, such as timeout or
                // swipe, confirms the deletion.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    if (listener != null) {
                        Log2.debug("SwipeToDeleteTouchHelper", "onDismiss confirmed");
                        listener.onItemDeleted(position, item);
                    }
                }
            }
        });

        Log2.debug("SwipeToDeleteTouchHelper", "dismiss " + position);

        // The row disappears at once, while the listener hears about the deletion only when the
        // snackbar closes.
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    public void setBackgroundColorRes(int colorRes) {
        background = new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), colorRes));
    }

    /**
     * Caches the intrinsic size that computeIconBounds uses for placement.
     */
    public void setIconRes(int drawableRes) {
        icon = recyclerView.getContext().getDrawable(drawableRes);
        iconWidth = icon.getIntrinsicWidth();
        iconHeight = icon.getIntrinsicHeight();
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // A zero offset with no active touch means the row has settled back into place.
        boolean isCanceled = dX == 0f && !isCurrentlyActive;

        if (isCanceled) {
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), clearPaint);
        } else {
            // Recomputed every frame because the row's position can change between frames.
            computeIconBounds(itemView);

            // Draw the delete background
            background.setBounds((int)(itemView.getRight() + dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);
            // Draw the trash icon
            icon.setBounds(iconBounds);
            icon.draw(c);
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
