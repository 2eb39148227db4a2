/*
 * Renders calendar events as list rows and describes each event's times relative to one chosen
 * day. The adapter gives the swipeable base class the item_event layout and a holder. Each holder
 * looks up its views once, and bindFeelm fills them from a Feelm. The reference day is kept in the
 * calendar field, which every row reads while binding, so setCalendar replaces it and rebinds all
 * rows.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.archive.Feelm;
import com.weldavia.client.model.Contact;
import com.weldavia.util.GlideUtils;

import app.audio.FeatureFlags;
import app.index.UserIndex;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.DateTimeUtils;
import app.util2.ScheduleViewUtils;

import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.List;

public class CalendarEventAdapter extends SwipeableAdapter<Feelm, CalendarEventAdapter.EventHolder> {

    /**
     * Reference date that bindFeelm passes to isSameDay along with each event's open and close
     * times. It defaults to the moment the adapter was created.
     */
    private Calendar calendar = Calendar.getInstance();

    public CalendarEventAdapter(List<Feelm> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_event;
    }

    @Override
    protected EventHolder createViewHolder(View itemView) {
        return new EventHolder(itemView);
    }

    /**
     * Every row's time label depends on this date, so the whole list is rebound rather than just
     * one row.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
        notifyDataSetChanged();
    }

    class EventHolder extends ChipSelection.EffectItem<Feelm> {

        private TextView titleView;
        private ImageView userPictureView;
        private TextView userNameView;
        private TextView timeView;
        private View statusView;
        private TextView teamView;
        private TextView counterView;

        public EventHolder(View itemView) {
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
        public void bindData(Feelm item) {
            bindFeelm((Feelm) item);
        }

        public void bindFeelm(Feelm feelm) {
            Context context = titleView.getContext();
            long timeOpen = feelm.getTimeOpen();
            long timeClose = feelm.getTimeClose();
            titleView.setText(feelm.getTitle());
            Contact user = feelm.getUser();
            // Events without their own user are shown under the current user from UserIndex.
            if (user == null) {
                user = UserIndex.getInstance().getCurrentUser();
            }
            userNameView.setText(user.getName());
            GlideUtils.loadWithPlaceholder(FeatureFlags.ServerUrls.pictureBaseUrl, user.getPicture(), userPictureView, R.drawable.ic_avatar_grey_24dp);
            // When there is no team the label is GONE rather than INVISIBLE, so it takes no space
            // in the row.
            if (feelm.getTeam() != null) {
                teamView.setText(feelm.getTeam().getName());
                teamView.setVisibility(View.VISIBLE);
            } else {
                teamView.setVisibility(View.GONE);
            }
            // One Calendar serves both checks, so sameDayOpen must be computed before calOpen is
            // moved to the close time two lines down.
            Calendar calOpen = Calendar.getInstance();
            calOpen.setTimeInMillis(timeOpen);
            Format time = DateFormat.getTimeInstance(DateFormat.SHORT);
            boolean sameDayOpen = DateTimeUtils.isSameDay(calOpen, calendar);
            calOpen.setTimeInMillis(timeClose);
            boolean sameDayClose = DateTimeUtils.isSameDay(calOpen, calendar);
            // The two flags give four cases. If both times fall on the reference day, the label is
            // a from-to range. If neither does, it is the all-day text. If only the close does, it
            // is the till text with the close time, and if only the open does, it is the from text
            // with the open time. Example: the reference day is D and the event runs from 22:00 on
            // D-1 to 02:00 on D. sameDayOpen is false and sameDayClose is true, so the label is
            // the till text showing 02:00.
            String format = sameDayOpen && sameDayClose ? context.getString(R.string.event_duration_from_to,
                    DateUtils.formatDateTime(context, timeOpen, DateUtils.FORMAT_SHOW_TIME),
                    DateUtils.formatDateTime(context, timeClose, DateUtils.FORMAT_SHOW_TIME))
                    : (!sameDayOpen && !sameDayClose) ? context.getString(R.string.event_duration_all_day)
                    : !sameDayOpen ? context.getString(R.string.event_duration_till_time, time.format(timeClose))
                    : context.getString(R.string.event_duration_from_time, time.format(timeOpen));
            timeView.setText(format);
            // The status dot and the participant count come from ScheduleViewUtils, which the
            // schedule rows also use for their count.
            ScheduleViewUtils.bindCircle(feelm, statusView);
            counterView.setText(ScheduleViewUtils.participantCountText(feelm));
        }
    }
}
