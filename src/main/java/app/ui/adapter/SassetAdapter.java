/*
 * Lists server assets with their thumbnail, title, time, duration, size and a coloured status
 * line. bindSasset picks the status text and colour from three things: whether the asset is
 * transferred, whether its local URI is accessible, and otherwise the state of its parent
 * transfer. The more button is wired to the shared listener once, in the constructor. The play
 * button is wired on each bind, only for assets of type 3, and is passed to clearClickListener for
 * the rest.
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

import app.audio.FeatureFlags;
import app.log.Log2;
import app.media.MediaUtil;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.FormatUtil;
import com.feelmatic.trial.R;
import com.weldavia.archive.Sasset;
import com.weldavia.client.model.ServerAsset;
import com.weldavia.shared.client.transfer.AbstractTransferrer;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class SassetAdapter extends SwipeableAdapter
{
    public SassetAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_sasset;
    }

    @Override
    protected SassetViewHolder createViewHolder (View v)
    {
        return new SassetViewHolder(v);
    }

    public class SassetViewHolder extends ChipSelection.EffectItem
    {
        private TextView titleView, timeView, statusView, sizeView, durationView;
        private ProgressBar progressBar;
        private ImageView pictureView;
        private View playButton;
        private ImageButton moreButton;

        @Override
        public void bindData (Object model)
        {
            bindSasset( (Sasset) model);
        }

        public void bindSasset (Sasset sasset)
        {
            // Defaults are set again on every bind because holders are reused. The accent colour,
            // the ready label and a hidden progress bar stay unless a branch below changes them.
            Context c = itemView.getContext();
            int color = R.color.color_accent;
            String status = c.getString(R.string.ready);
            progressBar.setVisibility(View.GONE);

            ServerAsset asset = sasset.getAsset();
            long duration = sasset.getDuration();
            long size = sasset.getSize();
            // The time is used as epoch milliseconds for formatDateTime.
            long time = asset.getTime();

            String thumbnail = asset.getThumbnail();
            // The thumbnail path is appended to the asset base URL. A missing thumbnail passes
            // null instead, rather than a URL ending in the text "null".
            GlideUtils.loadThumbnail(thumbnail != null ? FeatureFlags.ServerUrls.sassetBaseUrl + thumbnail : null,
                                     pictureView);
            titleView.setText(asset.getTitle());
            timeView.setText(DateUtils.formatDateTime(c, time, DateUtils.FORMAT_ABBREV_ALL
                                                              | DateUtils.FORMAT_SHOW_DATE
                                                              | DateUtils.FORMAT_SHOW_TIME));

            // Duration is in milliseconds and formatElapsedTime takes seconds, so 95000 ms shows
            // as 01:35. A zero duration uses INVISIBLE, which keeps the view's space in the row.
            if (duration != 0)
            {
                durationView.setText(DateUtils.formatElapsedTime(duration / 1000));
                durationView.setVisibility(View.VISIBLE);
            }
            else
            {
                durationView.setVisibility(View.INVISIBLE);
            }
            sizeView.setText(FormatUtil.formatSize(size, true));

            // There are four outcomes. Transferred and accessible shows downloaded. Transferred
            // but not accessible shows invalid. Not transferred takes its text from the parent
            // transfer if there is one; without one, it shows not downloaded when the URI isn't
            // accessible, or keeps the ready label when it is.
            boolean available = sasset.isTransferred();
            boolean downloaded = MediaUtil.isAccessible(c, sasset.getUri());

            if (available)
            {
                if (!downloaded)
                {
                    status = c.getString(R.string.invalid);
                }
                else
                {
                    status = c.getString(R.string.downloaded);
                    color = R.color.color_track_speech;
                }
            }
            else
            {
                Transfer transfer = sasset.getParent();
                if (transfer != null)
                {
                    int state = transfer.getState();
                    int innerState = transfer.getInnerState();

                    // The message comes from the transfer's state, inner state and message; the
                    // switch below picks only the colour.
                    status = AbstractTransferrer.getNotificationMessage(c, state, innerState, transfer.getMessage());
                    switch (state)
                    {
                        case 1:
                            color = R.color.color_secondary_dark;
                            // The progress bar appears only for state 1 with inner state 11; every
                            // other case leaves it hidden from the reset above.
                            if (innerState == 11)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            break;

                        case 2:
                            color = R.color.color_secondary_light;
                            break;

                        case 4:
                            // keeps the default accent color
                            break;

                        default:
                            color = R.color.color_track_speech;
                            break;
                    }
                    Log2.debug("AdapterSassets", status + " " + state + " " + innerState);
                }
                else if (!downloaded)
                {
                    status = c.getString(R.string.not_downloaded);
                    color = R.color.color_secondary_dark;
                }
                else
                {
                    color = R.color.color_track_speech;
                }
            }
            // color holds a resource id, so it is resolved to an actual colour against the row's
            // context.
            statusView.setTextColor(ContextCompat.getColor(c, color));
            statusView.setText(status);

            if (asset.getType() == 3)
            {
                setClickListener(playButton, listener);
            }
            else
            {
                clearClickListener(playButton);
            }
        }

        /**
         * The more button's listener is set once here, since it doesn't depend on which asset is
         * bound.
         */
        private SassetViewHolder (View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_title);
            timeView = itemView.findViewById(R.id.text_time);
            statusView = itemView.findViewById(R.id.text_status);
            sizeView = itemView.findViewById(R.id.text_size);
            durationView = itemView.findViewById(R.id.text_duration);
            progressBar = itemView.findViewById(R.id.progress);
            pictureView = itemView.findViewById(R.id.picture);
            playButton = itemView.findViewById(R.id.button_play);
            moreButton = itemView.findViewById(R.id.button_more);
            setClickListener(moreButton, listener);
        }
    }
}
