package app.util2;

import android.view.View;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Schedule;

import java.util.List;

public abstract class ScheduleViewUtils {

    public static String participantCountText(Schedule schedule) {
        List participants = schedule.getParticipants();
        return String.valueOf(participants != null ? participants.size() : 0);
    }

    // Green dot while the schedule is open, grey otherwise.
    public static void bindCircle(Schedule schedule, View statusView) {
        statusView.setBackgroundResource(schedule.isOpen() ? R.drawable.event_circle_green : R.drawable.event_circle_grey);
    }
}
