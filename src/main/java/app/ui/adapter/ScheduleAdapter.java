/*
 * Renders schedules as rows in the same item_event layout the calendar event rows use, with title,
 * owner, time range, open status and participant count. The adapter only gives the swipeable base
 * class its layout and holder. Each holder looks up its views once, and bindSchedule fills them
 * for each item.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Schedule;
import com.weldavia.util.GlideUtils;

import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.ScheduleViewUtils;

import java.util.List;

public class ScheduleAdapter extends SwipeableAdapter<Schedule, ScheduleAdapter.ScheduleHolder> {

    public ScheduleAdapter(List<Schedule> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_event;
    }

    @Override
    protected ScheduleHolder createViewHolder(View itemView) {
        return new ScheduleHolder(itemView);
    }

    class ScheduleHolder extends ChipSelection.EffectItem<Schedule> {

        private TextView titleView;
        private ImageView userPictureView;
        private TextView userNameView;
        private TextView timeView;
        private View statusView;
        private TextView teamView;
        private TextView counterView;

        public ScheduleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.event_title);
            timeView = (TextView) itemView.findViewById(R.id.event_time);
            userNameView = (TextView) itemView.findViewById(R.id.user_name);
            userPictureView = (ImageView) itemView.findViewById(R.id.user_picture);
            statusView = itemView.findViewById(R.id.event_status);
            teamView = (TextView) itemView.findViewById(R.id.event_team);
            counterView = (TextView) itemView.findViewById(R.id.event_counter_value);
        }

        @Override
        public void bindData(Schedule item) {
            bindSchedule((Schedule) item);
        }

        public void bindSchedule(Schedule schedule) {
            Context context = titleView.getContext();
            titleView.setText(schedule.getTitle());
            // Unlike the calendar event rows, there is no fallback to the current user here, so
            // each schedule must carry a user.
            Contact user = schedule.getUser();
            userNameView.setText(user.getName());
            GlideUtils.loadWithPlaceholder(FeatureFlags.ServerUrls.pictureBaseUrl, user.getPicture(), userPictureView, R.drawable.ic_avatar_grey_24dp);
            // Always shown as one localized range with date, time and abbreviated month, whatever
            // day the schedule falls on.
            timeView.setText(DateUtils.formatDateRange(context, schedule.getTimeOpen(), schedule.getTimeClose(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            // Green circle for open schedules and grey otherwise. It is set on every bind, so a
            // recycled row shows the right color.
            statusView.setBackgroundResource(schedule.isOpen() ? R.drawable.event_circle_green : R.drawable.event_circle_grey);
            counterView.setText(ScheduleViewUtils.participantCountText(schedule));
            // With no team, the label is GONE and takes no space.
            if (schedule.getTeam() != null) {
                teamView.setText(schedule.getTeam().getName());
                teamView.setVisibility(View.VISIBLE);
            } else {
                teamView.setVisibility(View.GONE);
            }
        }
    }
}
