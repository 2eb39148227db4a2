/*
 * Fills the rows of a swipeable archive list from TransferCollection items, treating each one as
 * either a Feelm or, in every other case, a Registry. ArchiveAdapter gives its base class the row
 * layout and a holder, and the holder's bindItem fills the row's views. A Feelm row shows its user
 * (or the current user when it has none), clip plus contribution count, a status circle and upload
 * progress and failure markers. A Registry row shows only a record count and a date, with the user
 * and status views hidden. When a row is recycled the status view's animation is cleared.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Registry;
import com.weldavia.client.model.Contact;
import com.weldavia.shared.client.transfer.TransferCollection;
import com.weldavia.util.GlideUtils;

import app.audio.FeatureFlags;
import app.audio.UploadCounter;
import app.index.UserIndex;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.ScheduleViewUtils;

import java.util.List;

/**
 * Adapter class provides, manages and displays events.
 */
public class ArchiveAdapter extends SwipeableAdapter {
    /**
     * Initializes adapter with items.
     *
     * @param type     items
     * @param callback click callback
     */
    public ArchiveAdapter(final List type, final ChipSelection.ChipSelectionListener callback) {
        // Hands the item list and the selection callback to SwipeableAdapter, which bindData is
        // later called from.
        super(type, callback);
    }

    /**
     * Row layout; it must contain every id looked up in ArchiveViewHolder.
     */
    @Override protected int getItemLayout() {
        return R.layout.item_home_archive;
    }

    @Override protected ArchiveViewHolder createViewHolder(View view) {
        return new ArchiveViewHolder(view);
    }

    /**
     * This ViewHolder provides and controls event view.
     */
    public class ArchiveViewHolder extends ChipSelection.EffectItem {
        /**
         * Each view is looked up once per holder and reused on every bind.
         */
        private TextView nameText;
        private ImageView avatar;
        private TextView titleText;
        private TextView countText;
        private View statusView;
        private View progressView;
        private View failedView;

        private ArchiveViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_username);
            avatar = itemView.findViewById(R.id.user_picture);
            titleText = itemView.findViewById(R.id.text_title);
            countText = itemView.findViewById(R.id.clip_counter_value);
            statusView = itemView.findViewById(R.id.event_status);
            progressView = itemView.findViewById(R.id.event_progress);
            failedView = itemView.findViewById(R.id.event_failed);
        }

        @Override
        public void bindData(final Object event) {
            // An item that is not a TransferCollection fails here with a ClassCastException.
            this.bindItem((TransferCollection) event);
        }

        /**
         * Works out title, count, name and picture for the item type, then writes them to the
         * views; name and picture stay null for Registry rows so that the shared code below hides
         * the avatar and name.
         */
        public void bindItem(final TransferCollection item) {
            Context context = itemView.getContext();
            String title;
            String name = null;
            String picture = null;
            int count;

            if (item instanceof Feelm) {
                Feelm event = (Feelm) item;
                title = event.getTitle();
                Contact user = event.getUser();
                if (user == null) {
                    // A Feelm with no user is shown as belonging to the current user.
                    user = UserIndex.getInstance().getCurrentUser();
                }
                name = user.getName();
                picture = user.getPicture();
                // take number of media items in server archive
                count = event.getClipCount() + event.getContributionCount();
                // update clip status
                ScheduleViewUtils.bindCircle(event, statusView);
                // take statistics from actual transferrer
                UploadCounter counter = new UploadCounter(event);
                // update progress and failed indicators
                progressView.setVisibility(counter.finished > 0 || counter.pending > 0 ?
                        View.VISIBLE : View.GONE);
                // With finished 0, pending 3 and failed 1, both the progress and the failed
                // indicators show; all three at 0 hide both.
                failedView.setVisibility(counter.failed > 0 ? View.VISIBLE : View.GONE);
            }
            // handle registry
            else {
                // Any item that is not a Feelm is cast to Registry, so another type throws here.
                Registry exp = (Registry) item;

                // fill adapter with exported recordings information
                count = exp.getRecordCount();
                // Registry rows use their time as a title, shown as a date with the year and no
                // time of day.
                title = DateUtils.formatDateTime(context, exp.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                // hide user and status indicators
                avatar.setVisibility(View.GONE);
                // Holders are reused, so indicators set while this holder showed a Feelm must be
                // hidden for every Registry row.
                nameText.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }
            // fill adapter with exported recordings information
            titleText.setText(title);
            // update clip count
            countText.setText(String.valueOf(count));
            // user
            if (picture != null) {
                // update user picture
                avatar.setVisibility(View.VISIBLE);
                // The picture value is loaded relative to the base URL from FeatureFlags.
                GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, picture, avatar);
            } else {
                // Hiding the avatar keeps an image from an earlier bind of this holder off screen.
                avatar.setVisibility(View.GONE);
            }
            if (name != null) {
                nameText.setText(name);
                nameText.setVisibility(View.VISIBLE);
            } else {
                // Rows without a name hide the text, so a name from a reused holder does not
                // linger.
                nameText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes recycling through resetViewHolder so both the base recycling and the status reset
     * run.
     */
    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        resetViewHolder((ChipSelection.EffectItem) holder);
    }

    /**
     * Resets view holder.
     */
    public void resetViewHolder(final ChipSelection.EffectItem holder) {
        // Runs the base adapter's own recycling first.
        super.onViewRecycled(holder);
        // Only archive holders have a status view; clearing its animation stops it carrying over
        // to the next item bound to this holder.
        if (holder instanceof ArchiveViewHolder) {
            ((ArchiveViewHolder) holder).statusView.clearAnimation();
        }
    }
}
