/*
 * Base view for one timeline clip. It keeps the clip's range in ms and maps it to pixels: the
 * start margin is startTime × pixelsPerMs and the width is (endTime − startTime) × pixelsPerMs.
 * reloadFromAsset copies the asset's from/to into the view and commitToAsset writes them back. The
 * align and trim methods turn the view's current pixel edges back into ms through setRange, which
 * lays the view out again. Subclasses supply the layout id and bindContent. Activation shows the
 * trim handles, focus shows the delete button, and both visibilities are rechecked on every
 * layout.
 */
package app.builder;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.ui.DraggableItemView;

import app.log.Log2;
import app.util2.FormatUtil;

public abstract class TimelineItemView extends DraggableItemView {

    protected long startTime;
    protected long endTime;
    protected float pixelsPerMs;
    /**
     * Reused by formatDuration on every getDuration call.
     */
    protected StringBuilder durationBuilder = new StringBuilder();

    protected TextView titleView;
    protected TextView durationView;
    protected ImageView dragLeft;
    protected ImageView dragRight;
    protected ImageButton deleteButton;
    protected Asset asset;

    /**
     * Pixel width below which the duration label is hidden and the delete button is not shown.
     */
    protected final int minWidth;

    public TimelineItemView(Context context, Asset asset) {
        super(context);

        // Allow key actions
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Asset
        this.asset = asset;

        LayoutInflater inflater = LayoutInflater.from(context);
        // getLayoutId is called here, before any subclass constructor runs, so overrides must
        // return a constant. With attachToRoot true the inflater returns this view, so the lookups
        // below search this view.
        View clip = inflater.inflate(getLayoutId(), this, true);

        // Content
        this.titleView = clip.findViewById(R.id.text);
        this.durationView = clip.findViewById(R.id.duration);

        // Trimmers
        this.dragLeft = clip.findViewById(R.id.drag_left);
        this.dragRight = clip.findViewById(R.id.drag_right);
        this.deleteButton = clip.findViewById(R.id.delete);

        // Minimum width to show the duration
        this.minWidth = (int) context.getResources().getDimension(R.dimen.editor_asset_min_duration_width);
        setHapticFeedbackEnabled(true);

        // canEdit is also called during construction. It runs after the asset is assigned, so an
        // override may read the asset but not subclass fields.
        if (!canEdit()) {
            if (dragLeft != null)
                dragLeft.setImageDrawable(context.getDrawable(R.drawable.drag));
            if (dragRight != null)
                dragRight.setImageDrawable(context.getDrawable(R.drawable.drag));
        }

        // pixelsPerMs is still 0 here, so the margin and width come out as 0 px until
        // setPixelForMs supplies a scale.
        reloadFromAsset(true);
    }

    /**
     * The align, trim and shift methods change only the view's fields, so this call is needed to
     * store the new range in the asset.
     */
    public void commitToAsset(boolean updateLayout) {
        asset.setFrom(startTime);
        asset.setTo(endTime);

        if (updateLayout)
            updateLayout();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public abstract int getLayoutId();

    /**
     * Both ends are inclusive, so a time equal to one clip's end and the next clip's start matches
     * both clips.
     */
    public boolean containsTime(long time) {
        return time >= startTime && time <= endTime;
    }

    /**
     * Re-reads the asset's times, so any range not yet committed is discarded when the scale
     * changes.
     */
    public void setPixelForMs(float pixelsPerMs) {
        this.pixelsPerMs = pixelsPerMs;
        reloadFromAsset(true);
        updateLayout();
    }

    public Asset getAsset() {
        return this.asset;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    public void reloadFromAsset(boolean updateLayout) {
        this.startTime = asset.getFrom();
        this.endTime = asset.getTo();

        if (updateLayout)
            updateLayout();
    }

    public abstract void bindContent();

    public void updateLayout() {

        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
        // Example: start 2000 ms, end 5000 ms at 0.1 px/ms gives a 200 px margin and a 300 px
        // width. The casts truncate toward zero.
        int marginStart = (int) (startTime * pixelsPerMs);
        int widthPx = (int) ((endTime - startTime) * pixelsPerMs);
        // Before the view has layout params, new ones are created with the computed width and full
        // parent height.
        if (layoutParams == null)
            layoutParams = new MarginLayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            layoutParams.width = widthPx;
        layoutParams.setMarginStart(marginStart);
        // Any translationX is cleared, so the position comes only from the start margin.
        setTranslationX(0);
        setLayoutParams(layoutParams);

        this.durationView.setText(getDuration());
    }

    public String getDuration() {
        return FormatUtil.formatDuration(getRange(), durationBuilder);
    }

    public void alignToLeft() {
        // Moves the whole clip to its current left edge and keeps its length. Example: left 250 px
        // at 0.1 px/ms with a range of 2000–5000 gives 2500–5500.
        long newStartMs = (long) (getLeft() / pixelsPerMs);
        setRange(newStartMs, endTime + newStartMs - startTime);
    }

    public void alignToRight() {
        // Moves the whole clip so its end matches the current right edge, shifting the start by
        // the same delta.
        long newEndMs = (long) (getRight() / pixelsPerMs);
        setRange(startTime + newEndMs - endTime, newEndMs);
    }

    public void trimStartToLeft() {
        // Only the start follows the left edge, and the end stays fixed.
        setRange((long) (getLeft() / pixelsPerMs), endTime);
    }

    public void trimEndToRight() {
        // Only the end follows the right edge, and the start stays fixed.
        setRange(startTime, (long) (getRight() / pixelsPerMs));
    }

    /**
     * Changes the fields only. The caller must call updateLayout and commitToAsset to show and
     * store the shift.
     */
    public void shift(long shiftMs) {
        this.startTime += shiftMs;
        this.endTime += shiftMs;
    }

    public float getScaling() {
        return this.pixelsPerMs;
    }

    public long getRange() {
        return endTime - startTime;
    }

    public void setFocused(boolean focused) {
        setSelected(focused);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Update bubble visibilities
        updateDurationVisibility();
        updateDeleteVisibility();
    }

    private void updateDurationVisibility() {

        // Duration
        int detailWidth = minWidth + (isActivated() ? (int) dragLeft.getWidth() * 3 / 2 : 0);
        this.durationView.setVisibility(getWidth() < detailWidth ? View.GONE : View.VISIBLE);
    }

    private void updateDeleteVisibility() {

        // Delete
        boolean canDelete = isFocused() && !isActivated() && getWidth() >= minWidth;
        if (deleteButton != null)
            deleteButton.setVisibility(canDelete ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false; // Disables vertical scroll
    }

    @Override
    public void setActivated(boolean activated) {
        Log2.debug("ViewAsset", "setActivated " + activated);
        super.setActivated(activated);

        // Show trimmers
        if (dragLeft != null)
            dragLeft.setVisibility(activated ? View.VISIBLE : View.GONE);
        if (dragRight != null)
            dragRight.setVisibility(activated ? View.VISIBLE : View.GONE);

        updateDurationVisibility();
        updateDeleteVisibility();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus is mirrored into the selected state so the view's drawable can reflect it.
        setFocused(gainFocus);
        updateDeleteVisibility();
    }

    public void setDeleteClickListener(View.OnClickListener listener) {
        if (deleteButton != null) {
            // Wraps the listener so it receives this item view rather than the button. The
            // listener must be non-null when the button is clicked.
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(TimelineItemView.this);
                }
            });
        }
    }

    /**
     * Lays the view out again only when a bound actually changes. It never writes to the asset.
     */
    private void setRange(long newStartMs, long newEndMs) {
        boolean changed = false;
        if (startTime != newStartMs || endTime != newEndMs) {
            this.startTime = newStartMs;
            this.endTime = newEndMs;
            changed = true;
        }
        if (changed) {
            updateLayout();
        }
    }
}
