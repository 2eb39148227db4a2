/*
 * Fills swipeable list rows with exported videos, each bound from an Export. The holder sets the
 * more and play buttons to report to the adapter's listener, then each bind shows a thumbnail
 * loaded with Glide from the export URI, the title from the export info, relative time, duration
 * and size. A finished export is labelled uploaded or published depending on a chain of checks on
 * flags, its info and its related feelm. An unfinished export takes its label and colour from the
 * state of its parent Upload, adding a percentage while state 1 reports inner state 11.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.feelmatic.trial.R;
import com.weldavia.archive.Export;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Info;
import com.weldavia.client.model.Schedule;
import com.weldavia.shared.client.transfer.AbstractTransferrer;
import com.weldavia.shared.client.transfer.Upload;

import app.audio.FeatureFlags;
import app.index.FeelmIndex;
import app.log.Log2;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.FormatUtil;

import java.util.List;

/**
 * Export Adapter provides, manages and displays videos.
 */
public class ExportAdapter extends SwipeableAdapter {

    /**
     * Log tag for the status debug line in bindExport.
     */
    private final String tag = "AdapterHomeVideo";

    /**
     * Export Adapter - initialization etc.
     *
     * @param items    exports
     * @param listener Event Listener
     */
    public ExportAdapter(final List items,
                         final ChipSelection.ChipSelectionListener listener) {
        // Passes the exports and the click listener to SwipeableAdapter.
        super(items, listener);
    }

    public class ExportViewHolder extends ChipSelection.EffectItem {
        private TextView titleText;
        private TextView subtitleText;
        private TextView statusText;
        private TextView sizeText;
        private TextView durationText;
        private ProgressBar progressBar;
        private ImageButton moreButton;
        private ImageView thumbnail;
        private View playButton;

        /**
         * Click listeners for the more and play buttons are set once here, not on each bind, and
         * both go to the adapter's listener.
         */
        private ExportViewHolder(final View item) {
            super(item);
            titleText = item.findViewById(R.id.text_title);
            subtitleText = item.findViewById(R.id.text_subtitle);
            statusText = item.findViewById(R.id.text_status);
            sizeText = item.findViewById(R.id.text_size);
            durationText = item.findViewById(R.id.text_duration);
            progressBar = item.findViewById(R.id.progress);
            moreButton = item.findViewById(R.id.button_more);
            thumbnail = item.findViewById(R.id.picture);
            playButton = item.findViewById(R.id.button_play);
            // set click listeners
            setClickListener(moreButton, ExportAdapter.this.listener);
            setClickListener(playButton, ExportAdapter.this.listener);
        }

        @Override
        public void bindData(final Object object) {
            // Items that are not Export objects fail here with a ClassCastException.
            bindExport((Export) object);
        }

        public void bindExport(final Export export) {
            Context context = itemView.getContext();
            // show thumbnail
            com.bumptech.glide.Glide.with(itemView.getContext())
                    .load(export.getUri()).into(thumbnail);
            // extract info for later use
            Info info = export.getInfo();
            // fill adapter with exported recordings information
            titleText.setText(info != null ? info.getTitle() : "");
            // Time shown relative to now, such as "5 minutes ago".
            subtitleText.setText(DateUtils.getRelativeTimeSpanString(export.getTime()));
            // Duration is in milliseconds and formatted as seconds: 125000 becomes 125, shown as
            // "02:05".
            durationText.setText(DateUtils.formatElapsedTime(export.getDuration() / 1000));
            sizeText.setText(FormatUtil.formatSize(export.getSize(), true));
            // hide progress indicator if not needed, show otherwise
            progressBar.setVisibility(View.GONE);
            // set status
            String statusLabel = "";
            // Every branch below assigns color before it is used at the end.
            int color;
            // completed?
            if (export.isTransferred()) {
                // When analyticsEnabled is set the other checks are skipped and the label is
                // uploaded.
                boolean hasIframe = FeatureFlags.analyticsEnabled;
                if (!hasIframe && info != null) {
                    // A team id other than 0 or privacy 2 is enough; only when both fail is the
                    // related feelm checked.
                    hasIframe = info.getTeamId() != 0 || info.getPrivacy() == 2;
                    // otherwise check the related feelm
                    if (!hasIframe) {
                        String feelmId = export.getFeelmId();
                        if (feelmId != null) {
                            // Looks up the feelm by id; when it is not found or has no iframe, the
                            // export is labelled published.
                            Schedule event = (Feelm) FeelmIndex.getInstance().findById(feelmId);
                            hasIframe = event != null && event.hasIframe();
                        }
                    }
                }
                // hasIframe picks uploaded; otherwise published, in the same green colour.
                statusLabel = context.getString(hasIframe ? R.string.uploaded : R.string.published);
                color = R.color.color_lightish_green;
            }
            // if not completed, check for current upload status
            else {
                // The parent is cast to Upload; a null parent falls through to the plain secondary
                // colour with an empty label.
                Upload upload = (Upload) export.getParent();
                if (upload != null) {
                    int state = upload.getState();
                    int innerState = upload.getInnerState();
                    // Label text comes from the transferrer's notification message for this state,
                    // inner state and upload message.
                    statusLabel = AbstractTransferrer.getNotificationMessage(
                            context, state, innerState, upload.getMessage());
                    // In Java the place of default among the cases does not matter; states other
                    // than 1, 2 and 4 get the secondary text colour.
                    switch (state) {
                        default:
                            color = R.color.color_secondary_text;
                            break;
                        case 4:
                            color = R.color.color_accent;
                            break;
                        case 2:
                            color = R.color.color_secondary_light;
                            break;
                        case 1:
                            // Only state 1 shows the progress bar; it was hidden above for every
                            // other case.
                            color = R.color.color_secondary_dark;
                            // show progress on uploading
                            progressBar.setVisibility(View.VISIBLE);
                            // display progress percentage
                            if (innerState == 11) {
                                // Percentage example: offset 512 of total 2048 gives 0.25 times
                                // 100, appending " 25%"; a zero offset or zero total adds nothing.
                                long offset = upload.getOffset();
                                long totalSize = upload.getTotalSize();
                                if (offset > 0 && totalSize != 0) {
                                    statusLabel += " " + (int) ((float) offset / (float) totalSize * 100f) + "%";
                                }
                            }
                            break;
                    }
                    // Logs the final label with both state codes under this adapter's tag.
                    Log2.debug(tag, statusLabel + " " + state + " " + innerState);
                }
                // no assigned upload
                else {
                    // An unfinished export with no upload keeps the empty label.
                    color = R.color.color_secondary_text;
                }
            }
            // update status
            statusText.setText(statusLabel);
            // Resolves the colour resource to a colour value before applying it.
            statusText.setTextColor(ContextCompat.getColor(context, color));
        }
    }

    /**
     * Supplies an export holder for each row the base adapter creates.
     */
    @Override protected ChipSelection.EffectItem createViewHolder(final View view) {
        return new ExportViewHolder(view);
    }

    /**
     * Row layout; it must contain every id looked up in ExportViewHolder.
     */
    @Override protected int getItemLayout() {
        return R.layout.item_home_export;
    }
}
