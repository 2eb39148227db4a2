/*
 * Shows a project's media as a horizontal timeline whose item widths are each media's range times
 * the zoom factor. The project supplies the items and the ZoomCallback listener gets taps,
 * deletes, drags and moves. An ItemTouchHelper handles long press drag to reorder, but keeps
 * preroll and postroll in place. When transition values are configured, MarkerDecoration draws a
 * marker at the right edge of each item that supports a transition. A touch near an item's edge
 * sets touchedPosition, which the gesture handlers, the decoration refresh and the drag callback
 * all read and clear. onAttachedToRecyclerView must run before touches and binds: it stores the
 * RecyclerView, attaches the helper and loads the size fields from resources.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Project;
import com.weldavia.ui.ViewImageEditor;
import com.weldavia.util.GlideUtils;

import app.audio.FeatureFlags;
import app.editor.ZoomCallback;
import app.util2.FormatUtil;

public class TimelineMediaAdapter extends RecyclerView.Adapter {
    /**
     * Null until setProject is called; while null the list has no items.
     */
    private Project project;
    private final ZoomCallback listener;
    private RecyclerView recyclerView;
    /**
     * Multiplies each media range into a width in pixels; 1 by default.
     */
    private float zoom = 1;
    /**
     * Buffer reused for every duration string, so binding allocates no new builder.
     */
    private StringBuilder timeBuilder = new StringBuilder();
    /**
     * True only while an item is being dragged; markers are not drawn then.
     */
    private boolean swiping = false;
    /**
     * Transition position chosen by the last touch, or -1, which equals RecyclerView.NO_POSITION.
     */
    private int touchedPosition = -1;
    private ItemTouchHelper touchHelper;
    private MarkerDecoration markerDecoration;
    /**
     * These sizes are static, so they are shared by all instances; the defaults are replaced from
     * resources each time an adapter is attached.
     */
    private static float minAssetWidth = 72;
    private static float transitionSize = 36;
    private static int mediaWidth = 128;
    private static int mediaHeight = 75;

    /**
     * Draws a circle and a label icon at the right edge of each visible item that supports a
     * transition.
     */
    class MarkerDecoration extends RecyclerView.ItemDecoration {
        private Paint paint = new Paint();
        private Drawable outlineIcon;
        private Drawable filledIcon;
        private float iconOffset;

        private MarkerDecoration(final Context context) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(-2147418113);
            outlineIcon = context.getDrawable(R.drawable.ic_label_variant_outline_cyan_36dp);
            filledIcon = context.getDrawable(R.drawable.ic_label_variant_cyan_36dp);
            // Both icons are bounded to a square of the outline icon's width, and iconOffset is
            // half that width, used to center the icon on a point.
            int width = outlineIcon.getIntrinsicWidth();
            iconOffset = width / 2f;
            final Rect bounds = new Rect(0, 0, width, width);
            outlineIcon.setBounds(bounds);
            filledIcon.setBounds(bounds);
        }

        @Override public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // Markers sit 20 pixels above the vertical center of the list.
            float cy = (float) parent.getHeight() / 2 - 20;
            // iterate over all items and draw marker
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                final TimelineMediaAdapter.MediaViewHolder viewHolder = (MediaViewHolder) parent.getChildViewHolder(parent.getChildAt(i));
                // Items whose project does not support a transition, and every item during a drag,
                // get no marker.
                if (viewHolder != null && !swiping && viewHolder.isTransitionSupported()) {
                    // calc position
                    final float cx = viewHolder.itemView.getRight();
                    // draw background
                    c.drawCircle(cx, cy, transitionSize, paint);
                    // draw icon
                    c.save();
                    // Moves the origin so the icon is centered on (cx, cy): width 36 gives offset
                    // 18, so cx 300 and cy 80 draw from (282, 62).
                    c.translate(cx - iconOffset, cy - iconOffset);
                    // Filled icon for media with a custom transition, outline icon otherwise.
                    if (viewHolder.hasCustomTransition()) {
                        filledIcon.draw(c);
                    } else {
                        outlineIcon.draw(c);
                    }
                    // Undoes the translate so the next item starts from the untranslated canvas.
                    c.restore();
                }
            }
        }
    }

    /**
     * Initializes adapter and registers event listener.
     *
     * @param listener event listener
     */
    public TimelineMediaAdapter(final ZoomCallback listener) {
        // Every gesture, delete and drag event is reported to this listener.
        this.listener = listener;
    }

    /**
     * Holds one timeline item: a frame thumbnail, its duration and a delete button shown only
     * while the item is focused and wide enough.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ViewImageEditor thumbnail;
        private TextView durationText;
        private ImageButton deleteButton;
        private Media media;

        public MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumbnail);
            durationText = itemView.findViewById(R.id.text_duration);
            deleteButton = itemView.findViewById(R.id.button_delete);
            // Allows haptic feedback on the item view.
            itemView.setHapticFeedbackEnabled(true);
            // create gesture detector
            final GestureDetector gestureDetector =
                    new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                        // When onDown found a transition, a double tap selects it; otherwise it
                        // focuses the item and reports a double tap on the media.
                        @Override public boolean onDoubleTap(final MotionEvent e) {
                            itemView.playSoundEffect(SoundEffectConstants.CLICK);
                            if (touchedPosition != RecyclerView.NO_POSITION) {
                                listener.onTransitionSelected(touchedPosition);
                            } else {
                                itemView.requestFocus();
                                listener.onMediaDoubleTap(getAdapterPosition());
                            }
                            return true;
                        }

                        // Each touch first works out whether it is near a transition; returning
                        // true makes the detector receive the rest of the gesture.
                        @Override public boolean onDown(final MotionEvent e) {
                            setTouchedPosition(findTargetPosition(e));
                            return true;
                        }

                        // Fires only when no second tap follows, so a double tap never also counts
                        // as a single tap.
                        @Override public boolean onSingleTapConfirmed(final MotionEvent e) {
                            itemView.playSoundEffect(SoundEffectConstants.CLICK);
                            if (touchedPosition != RecyclerView.NO_POSITION) {
                                listener.onTransitionSelected(touchedPosition);
                            } else {
                                itemView.requestFocus();
                            }
                            return true;
                        }
                    });
            // configure event handlers
            thumbnail.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(final View view, final MotionEvent event) {
                    // While the list is disabled touches are consumed and ignored.
                    if (recyclerView.isEnabled()) {
                        return gestureDetector.onTouchEvent(event);
                    } else {
                        return true;
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    // Deletion is reported by the holder's current adapter position.
                    listener.onMediaDelete(getAdapterPosition());
                }
            });
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(final View view, final boolean hasFocus) {
                    // Focus decides whether the delete button shows, so it is rechecked on each
                    // change.
                    updateDeleteVisibility();
                }
            });
        }

        /**
         * Stores the media for the transition and delete checks, loads the frame at its mark in,
         * and sizes the item by range times zoom.
         */
        private void bind(final Media media) {
            this.media = media;
            GlideUtils.loadFrame(media.getPath(), media.getCutMarkIn(), mediaWidth, mediaHeight, thumbnail);
            long duration = media.getRange();
            // scale item width by zoom factor
            float width = duration * zoom;
            // Range 2000 with zoom 0.05 gives a width of 100; the cast to int drops any fraction.
            itemView.getLayoutParams().width = (int) width;
            // Below the minimum width the duration text is hidden but keeps its space.
            if (width > minAssetWidth) {
                // prepare duration
                String text = FormatUtil.formatDuration((int) duration, timeBuilder);
                // print duration
                durationText.setText(text);
                durationText.setVisibility(View.VISIBLE);
            } else {
                durationText.setVisibility(View.INVISIBLE);
            }
            // The holder may now show different media, so the delete button is rechecked.
            updateDeleteVisibility();
        }

        /**
         * Finds the transition position near the touch point, or NO_POSITION when there is none.
         */
        private int findTargetPosition(MotionEvent e) {
            float etx = e.getRawX();
            int[] loc = new int[2];
            int position = getAdapterPosition();
            int count = getItemCount();
            // get item width
            final int width = itemView.getWidth();
            // get view coords
            itemView.getLocationOnScreen(loc);
            if (etx > (loc[0] + width) - transitionSize) {
                if (position >= count) {
                    position = RecyclerView.NO_POSITION;
                }
            } else if (etx < loc[0] + transitionSize) {
                // The first item has no transition before it, so its left zone gives no position.
                if (position > 0 && position < count) {
                    position--;
                } else {
                    position = RecyclerView.NO_POSITION;
                }
            } else {
                position = RecyclerView.NO_POSITION;
            }
            // The target's holder must be on screen and support a transition, otherwise the touch
            // targets nothing.
            if (position != RecyclerView.NO_POSITION) {
                // check whether a transition can be placed there
                MediaViewHolder viewHolder = (MediaViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder == null || !viewHolder.isTransitionSupported()) {
                    position = RecyclerView.NO_POSITION;
                }
            }
            return position;
        }

        /**
         * "NullTransition" is no custom transition, and neither is "Default" while the default
         * flag is "NullTransition"; any other value counts as custom.
         */
        private boolean hasCustomTransition() {
            final String transition = media.getTransition();
            return !transition.equals("NullTransition") &&
                    !(transition.equals("Default") && FeatureFlags.GeneralFlags.defaultTransition.equals("NullTransition"));
        }

        /**
         * The project decides whether this media can take a transition.
         */
        private boolean isTransitionSupported() {
            return project.supportsTransition(media);
        }

        /**
         * Media of type 2 never shows the delete button, nor does an unfocused item or one no
         * wider than minAssetWidth.
         */
        private void updateDeleteVisibility() {
            // show delete button only when focused and there is enough space
            boolean areButtonsVisible = (media.getType() != 2) &&
                    itemView.isFocused() && (itemView.getWidth() > minAssetWidth);
            // update visibility
            deleteButton.setVisibility(areButtonsVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Drives drag to reorder: it blocks preroll and postroll, reports drag progress and reports
     * one move per drag when it ends.
     */
    class TouchCallback extends ItemTouchHelper.SimpleCallback {
        private int startPosition = RecyclerView.NO_POSITION;
        private Toast toast;

        private TouchCallback(final Context context, final int dragDirs, final int swipeDirs) {
            super(dragDirs, swipeDirs);
            // One toast is made here and reused; only its text changes.
            this.toast = Toast.makeText(context, R.string.cannot_move_preroll, Toast.LENGTH_SHORT);
        }

        /**
         * Position 0 is locked when the project has a preroll, and the last position when it has a
         * postroll; each refusal shows a toast.
         */
        private boolean canMoveToPosition(final int position) {
            boolean prerollSelected = project.getPreroll() != null && position == 0;
            boolean postrollSelected = project.getPostroll() != null && position == (project.getMediaCount() - 1);
            boolean hasPosition = prerollSelected || postrollSelected;
            if (hasPosition) {
                toast.setText(prerollSelected ? R.string.cannot_move_preroll : R.string.cannot_move_postroll);
                toast.show();
            }
            return !hasPosition;
        }

        @Override public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
            // Sets swiping only for the drag state, so the markers come back when the drag ends.
            swiping = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * Swipe directions are 0 at construction, so this is never used.
         */
        @Override public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
            // unused, direction cannot be set to swipe
        }

        /**
         * Zero flags stop preroll and postroll items from being dragged at all.
         */
        @Override public int getMovementFlags(final RecyclerView recyclerView,
                               final RecyclerView.ViewHolder viewHolder) {
            // prevent dragging preroll or postroll
            return canMoveToPosition(viewHolder.getAdapterPosition()) ? super.getMovementFlags(recyclerView, viewHolder) : 0;
        }

        /**
         * After the drop, reports one move from the drag's first position to the final one, then
         * resets it; onDragFinished runs even when nothing moved.
         */
        @Override public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            int position = viewHolder.getAdapterPosition();
            if (startPosition != RecyclerView.NO_POSITION && position != startPosition) {
                listener.onMediaMoved(startPosition, position);
            }
            startPosition = RecyclerView.NO_POSITION;
            listener.onDragFinished();
        }

        /**
         * Long press drag is allowed only when the touch did not target a transition; each query
         * also clears the touched position and tells the listener a drag was requested.
         */
        @Override public boolean isLongPressDragEnabled() {
            boolean enabled = touchedPosition == RecyclerView.NO_POSITION;
            clearTouchedPosition();
            listener.onDragRequested();
            return enabled;
        }

        /**
         * Notifies the listener about the dragged item's location while it is being dragged.
         */
        @Override public void onChildDraw(final Canvas canvas, final RecyclerView recyclerView,
                                final RecyclerView.ViewHolder viewHolder, final float dX, final float dY,
                                final int actionState, final boolean isCurrentlyActive) {
            // Runs the default drawing first, then reports the dragged item's place.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // moving, notify editor
            if (dX != 0.0f && actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                // True when dX is negative.
                boolean isLeftToRight = dX < 0;
                // prepare rectangle to provide size and location
                Rect rect = new Rect();
                // The item's on-screen left and right edges are sent with its position.
                viewHolder.itemView.getGlobalVisibleRect(rect);
                // notify about movement
                listener.onMediaDragging(viewHolder.getAdapterPosition(), isLeftToRight, rect.left, rect.right);
            }
        }

        @Override public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder current,
                                        final RecyclerView.ViewHolder target) {
            // Checks the target's position, so no item can be dropped into the preroll or postroll
            // slot.
            return canMoveToPosition(target.getAdapterPosition());
        }

        @Override public void onMoved(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                      final int fromPos, final RecyclerView.ViewHolder target, final int toPos,
                                      final int x, final int y) {
            // startPosition keeps only the first fromPos of a drag, so clearView can report the
            // full move from where the drag began.
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            // remember original position
            if (startPosition == RecyclerView.NO_POSITION) {
                startPosition = fromPos;
            }
            // update media position
            notifyItemMoved(fromPos, toPos);
        }
    }

    public void bindMedia(final MediaViewHolder holder, final int position) {
        // Binds the project's media at this position.
        holder.bind(project.getMedia(position));
    }

    /**
     * Inflates a timeline item without attaching it; the parent adds it.
     */
    @Override public MediaViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // prepare view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timeline_media, parent, false);
        // create view holder
        return new MediaViewHolder(view);
    }

    /**
     * Loads new zoom factor for the project track.
     *
     * @param zoom new zoom factor
     */
    public void setZoom(final float zoom) {
        // Rebinds every row so widths and duration labels follow the new zoom.
        this.zoom = zoom;
        notifyDataSetChanged();
    }

    public void setProject(final Project project) {
        this.project = project;
        // Rebinds the whole list, with item count taken from the new project.
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        // Zero items until a project is set.
        return project != null ? project.getMediaCount() : 0;
    }

    @Override public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // prepare helper
        final Context context = recyclerView.getContext();
        // Items can be dragged left or right; swipe is off.
        touchHelper = new ItemTouchHelper(new TouchCallback(context,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0));
        touchHelper.attachToRecyclerView(recyclerView);
        // prepare decoration
        if (FeatureFlags.GeneralFlags.transitionValues.size() > 0) {
            markerDecoration = new MarkerDecoration(context);
            recyclerView.addItemDecoration(markerDecoration);
        }
        // Stored for the touch listener, findTargetPosition and decoration refresh.
        this.recyclerView = recyclerView;
        final Resources resources = context.getResources();
        // Replaces the static defaults with device sizes; the float values are exact dimensions
        // and the media sizes are whole pixels.
        minAssetWidth = resources.getDimension(R.dimen.editor_asset_min_width);
        transitionSize = resources.getDimension(R.dimen.editor_media_size_transition);
        mediaWidth = resources.getDimensionPixelSize(R.dimen.editor_media_width);
        mediaHeight = resources.getDimensionPixelSize(R.dimen.editor_media_height);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Every holder here is a MediaViewHolder made by onCreateViewHolder.
        bindMedia((TimelineMediaAdapter.MediaViewHolder) viewHolder, position);
    }

    @Override public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // clean helper
        touchHelper.attachToRecyclerView(null);
        if (markerDecoration != null) {
            recyclerView.removeItemDecoration(markerDecoration);
        }
        // Cleared so later touch code does not keep the detached list.
        this.recyclerView = null;
    }

    /**
     * Sets currently touched transition position.
     */
    private void setTouchedPosition(final int position) {
        // Refreshes the decorations so a changed touched position redraws the markers.
        touchedPosition = position;
        // refresh the list
        try {
            // RecyclerView throws when decorations are invalidated during scroll or layout, and
            // the call also throws with no list attached; those cases skip the refresh.
            recyclerView.invalidateItemDecorations();
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears touched position.
     */
    public void clearTouchedPosition() {
        // Run on every long press drag query, so a drag never starts with a transition still
        // chosen.
        touchedPosition = RecyclerView.NO_POSITION;
        // refresh the list
        try {
            recyclerView.invalidateItemDecorations();
        } catch (Exception ignore) {
        }
    }
}
