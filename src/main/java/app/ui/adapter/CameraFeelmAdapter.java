/*
 * Lists events as single-choice rows, each with its title, time range and, for other people's
 * events, the owner's name. The adapter keeps the chosen row in selectedPosition. Each holder
 * compares its own position with that field while binding and shows a check icon on a match and an
 * empty radio icon otherwise, so the mark moves only when rows are rebound.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.archive.Feelm;

import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;

import java.util.List;

public class CameraFeelmAdapter extends SwipeableAdapter<Feelm, CameraFeelmAdapter.CameraFeelmHolder> {

    /**
     * -1 matches no adapter position, so no row starts checked.
     */
    private int selectedPosition = -1;

    public CameraFeelmAdapter(List<Feelm> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_camera_feelm;
    }

    @Override
    protected CameraFeelmHolder createViewHolder(View itemView) {
        return new CameraFeelmHolder(itemView);
    }

    /**
     * Only records the position and does not notify the adapter, so the rows must be refreshed for
     * the icons to move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    class CameraFeelmHolder extends ChipSelection.EffectItem<Feelm> {

        private TextView titleView;
        private TextView timeView;
        private TextView userView;
        private ImageView selectorView;

        public CameraFeelmHolder(View itemView) {
            super(itemView);
            // Taps anywhere on the row go to the shared listener held by the base class.
            setClickListener(itemView, listener);
            selectorView = (ImageView) itemView.findViewById(R.id.event_selector);
            titleView = (TextView) itemView.findViewById(R.id.event_title);
            timeView = (TextView) itemView.findViewById(R.id.event_time);
            userView = (TextView) itemView.findViewById(R.id.event_user);
        }

        @Override
        public void bindData(Feelm item) {
            bindFeelm((Feelm) item);
        }

        public void bindFeelm(Feelm feelm) {
            Context context = timeView.getContext();
            titleView.setText(feelm.getTitle());
            // Open and close are shown as one localized range with date, time and abbreviated
            // month.
            timeView.setText(DateUtils.formatDateRange(context, feelm.getTimeOpen(), feelm.getTimeClose(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            // The owner's name appears only on events not owned by the current user. The user's
            // own events hide the label entirely.
            if (feelm.isOwnedByMe()) {
                userView.setVisibility(View.GONE);
            } else {
                userView.setText(feelm.getOwnerName());
                userView.setVisibility(View.VISIBLE);
            }
            // Both branches set a drawable explicitly, so a recycled holder never keeps the icon
            // from a previous row.
            if (selectedPosition == getPosition()) {
                selectorView.setImageDrawable(context.getDrawable(R.drawable.ic_check_circle_white_36dp));
            } else {
                selectorView.setImageDrawable(context.getDrawable(R.drawable.ic_radio_button_unchecked_white_36dp));
            }
        }
    }
}
