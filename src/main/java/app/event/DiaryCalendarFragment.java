/*
 * Shows a month calendar of the user's events, marks the days that have events and lists the
 * events of the selected day. onViewCreated builds the views and restores the selected day, then
 * onResume (through refreshCalendar) groups the events held in FeelmIndex by day, fills the list
 * and marks the calendar. If no sync has happened yet it asks the API for changes; a non-empty
 * reply is merged into FeelmIndex and the same grouping runs again. Listeners are registered on
 * resume and removed on pause, and the default time zone is restored to the value captured in
 * onCreateView, because the day keys depend on it.
 */
package app.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ListCallback;
import app.recycler2.ChipSelection;
import app.device.Preferences;
import app.index.FeelmIndex;
import app.index.UserIndex;
import app.log.Log2;
import app.ui.adapter.CalendarEventAdapter;
import app.util2.DateTimeUtils;
import app.ui.ViewUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityClips;
import com.weldavia.activity.ActivityEvent;
import com.weldavia.archive.Feelm;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.services.ApiServices;
import com.haibin.calendarview.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Loads and displays a Calendar view with selectable events for a single day.
 */
public class DiaryCalendarFragment extends Fragment implements CalendarView.OnCalendarSelectListener,
        CalendarView.OnMonthChangeListener, ChipSelection.ChipSelectionListener
{
    /**
     * Built in onViewCreated with a fixed en-GB locale, so month titles read like "march 2024"
     * before capitalisation.
     */
    private SimpleDateFormat monthFormat;
    private Locale locale;

    private Button createButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView countText;
    private CalendarView calendarView;
    private RecyclerView eventList;
    private TextView monthText;

    /**
     * Default time zone captured in onCreateView and restored by resetTimeZone, so every
     * Calendar.getInstance() used for day keys and lookups shares one zone.
     */
    private TimeZone defaultZone;
    private FeelmIndex diaryStore;
    /**
     * True once a sync reply has arrived, error or not; saved and restored with the instance state
     * so a recreated fragment does not sync again.
     */
    private boolean synced;

    private CalendarEventAdapter eventAdapter;
    /**
     * Backing list of the adapter, mutated in place by updateSelectedDay; onItemAction indexes
     * into it by adapter position.
     */
    private List dayEvents;
    /**
     * Maps a day-start Calendar to the list of events touching that day. Lookups rely on
     * Calendar.equals, which compares the instant and the calendar's parameters such as time zone.
     */
    private Map eventsByDay;

    private void checkUpdates()
    {
        Log2.debug("FragmentCalendar", "checkUpdates");
        // The stored time of the last non-empty sync is sent so the server returns only changes
        // since then; 0 on first run.
        long lastChecked = Preferences.getLong("sync_feelm_times", 0L);
        ApiServices.getApiService().syncFeelms(lastChecked).enqueue(new ListCallback()
        {
            @Override
            public void onError(String message)
            {
                Log2.debug("FragmentCalendar", "Failed getting calendar updates " + message);
            }

            @Override
            public void onSuccess(List resource, String message, Integer recordCount)
            {
                synced = true;
                if(resource.size() > 0)
                {
                    // The timestamp only advances when something came back, so an empty reply
                    // leaves the next request asking from the same point.
                    diaryStore.updateFeelms(resource);
                    Preferences.putLong("sync_feelm_times", System.currentTimeMillis());
                    // The reply can arrive after the fragment is detached, when getResources() in
                    // updateSelectedDay could not be used.
                    if(isAdded())
                    {
                        onEventsLoaded(diaryStore.getItems());
                    }
                }
            }
        });
    }

    private void resetTimeZone()
    {
        TimeZone.setDefault(this.defaultZone);
    }

    /**
     * Returns one Calendar per day the event touches, from its opening day up to the last day
     * starting before its close time. Opening 10 Mar 22:00 and closing 11 Mar 01:00 gives 10 and
     * 11 Mar; closing at 11 Mar 00:00 gives only 10 Mar. The opening day is always included.
     */
    private static List getDaysSpanned(Feelm feelm)
    {
        List feelmDays = new ArrayList();
        Date start = new Date(feelm.getTimeOpen());
        Date end = new Date(feelm.getTimeClose());
        Calendar current = Calendar.getInstance();
        current.setTime(start);

        DateTimeUtils.clearTime(current);
        feelmDays.add(current);
        // Each day is cloned before advancing, so the list holds separate objects rather than one
        // Calendar added many times.
        current = (Calendar) current.clone();
        current.add(Calendar.DAY_OF_MONTH, 1);
        while(current.getTime().before(end))
        {
            feelmDays.add(current);
            current = (Calendar) current.clone();
            current.add(Calendar.DAY_OF_MONTH, 1);
        }
        return feelmDays;
    }

    /**
     * Months here are 1-based, as the calendar widget expects; callers add 1 to java.util.Calendar
     * months.
     */
    private static com.haibin.calendarview.Calendar toSchemeCalendar(int year, int month, int day)
    {
        com.haibin.calendarview.Calendar schemeCal = new com.haibin.calendarview.Calendar();
        schemeCal.setYear(year);
        schemeCal.setMonth(month);
        schemeCal.setDay(day);
        return schemeCal;
    }

    /**
     * Reloads from the store before re-attaching listeners, which onPause removed.
     */
    private void refreshCalendar()
    {
        onEventsLoaded(this.diaryStore.getItems());
        this.calendarView.setOnCalendarSelectListener(this);
        this.calendarView.setOnMonthChangeListener(this);
        if(!this.synced)
            checkUpdates();
    }

    /**
     * Adds each event to every day it spans, so a two-day event appears in both days' lists.
     */
    private static Map groupByDay(List feelms)
    {
        Map groups = new HashMap();
        for(Object f : feelms)
        {
            Feelm feelm = (Feelm) f;
            List daysSpanned = getDaysSpanned(feelm);
            for(Object s : daysSpanned)
            {
                Calendar start = (Calendar) s;
                DateTimeUtils.clearTime(start);
                // Keys from separate events are equal when they have the same day start and
                // calendar settings, so events on one day share a list.
                List dayList = (List) groups.get(start);
                if(dayList == null)
                {
                    dayList = new ArrayList();
                    groups.put(start, dayList);
                }
                dayList.add(feelm);
            }
        }
        return groups;
    }

    public static DiaryCalendarFragment newInstance()
    {
        DiaryCalendarFragment fragment = new DiaryCalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void onEventsLoaded(List feelms)
    {
        Log2.debug("FragmentCalendar", "onLoad " + feelms.size());
        this.eventsByDay = groupByDay(feelms);
        updateSelectedDay();
        updateSchemeDates();
    }

    /**
     * Converts the widget's selection to a local day start, copies that day's events into the
     * adapter list and updates the count and month title. The selected Calendar must equal the
     * keys built by groupByDay, so both come from Calendar.getInstance().
     */
    private void updateSelectedDay()
    {
        Calendar selectedDay = toJavaCalendar(this.calendarView.getSelectedCalendar());
        this.eventAdapter.setCalendar(selectedDay);
        this.dayEvents.clear();
        // A day without events has no entry, leaving the list empty and the count at zero.
        List mapList = (List) this.eventsByDay.get(selectedDay);
        if(mapList != null)
            this.dayEvents.addAll(mapList);
        int eventCount = this.dayEvents.size();
        this.countText.setText(getResources().getQuantityString(R.plurals.number_of_events, eventCount,
                eventCount));
        String monthName = this.monthFormat.format(selectedDay.getTime());
        // Capitalise the first letter.
        monthName =
                monthName.length() > 0 ? Character.valueOf(monthName.charAt(0)).toString().toUpperCase() + monthName.substring(1) :
                        monthName;
        this.monthText.setText(monthName);
    }

    /**
     * The widget takes a map keyed by each scheme Calendar's string form; one entry per day with
     * events marks that day.
     */
    private void updateSchemeDates()
    {
        Map schemeDates = new HashMap();
        for(Object left : this.eventsByDay.keySet())
        {
            Calendar cal = (Calendar) left;
            com.haibin.calendarview.Calendar schemeCalendar = toSchemeCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE));
            schemeDates.put(schemeCalendar.toString(), schemeCalendar);
        }
        this.calendarView.setSchemeDate(schemeDates);
    }

    /**
     * Builds a day start in the current default zone; the widget's 1-based month becomes 0-based,
     * e.g. month 3 becomes Calendar.MARCH (2).
     */
    private static Calendar toJavaCalendar(com.haibin.calendarview.Calendar source)
    {
        Calendar javaCal = Calendar.getInstance();
        javaCal.set(source.getYear(), source.getMonth() - 1, source.getDay(), 0, 0, 0);
        javaCal.set(Calendar.MILLISECOND, 0);
        return javaCal;
    }

    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar)
    {
    }

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick)
    {
        Log2.debug("FragmentCalendar", "onCalendarSelect  " + calendar + " " + isClick);
        this.updateSelectedDay();
    }

    /**
     * Only the title changes here; the selected day and its list are refreshed through
     * onCalendarSelect.
     */
    @Override
    public void onMonthChange(int year, int month)
    {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.YEAR, year);
        day.set(Calendar.MONTH, month - 1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        String monthName = this.monthFormat.format(day.getTime());
        // Capitalise the first letter.
        monthName =
                monthName.length() > 0 ? Character.valueOf(monthName.charAt(0)).toString().toUpperCase() + monthName.substring(1) :
                        monthName;
        this.monthText.setText(monthName);
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem effect, int viewId, int position)
    {
        // The position comes from the adapter over dayEvents, so it matches the current day's
        // list.
        Schedule feelm = (Feelm) this.dayEvents.get(position);
        Participant me = feelm.findMyParticipant();
        // A participant status of 3 blocks opening the clips screen and shows a message instead.
        if(me != null && me.getStatus() == 3)
        {
            ViewUtils.showMessage(getView(), getString(R.string.text_event_not_authorized), false);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityClips.class);
        intent.putExtra("feelm_id", feelm.getId());
        this.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.defaultZone = TimeZone.getDefault();
        this.diaryStore = FeelmIndex.getInstance();
        return inflater.inflate(R.layout.fragment_diary_calendar, container, false);
    }

    @Override
    public void onPause()
    {
        // Listeners are detached so the widget cannot call back while the fragment is paused;
        // onResume attaches them again.
        Log2.debug("FragmentCalendar", "onPause");
        super.onPause();
        resetTimeZone();
        this.calendarView.setOnCalendarSelectListener(null);
        this.calendarView.setOnMonthChangeListener(null);
    }

    @Override
    public void onResume()
    {
        Log2.debug("FragmentCalendar", "onResume");
        // Restores the captured zone before reloading, so the day keys rebuilt in refreshCalendar
        // use the same zone as the selection.
        resetTimeZone();
        super.onResume();
        refreshCalendar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log2.debug("FragmentCalendar", "onSaveInstanceState");
        // Stores the selected day as epoch millis of its local day start; onViewCreated reads it
        // back.
        outState.putLong("time", toJavaCalendar(this.calendarView.getSelectedCalendar()).getTimeInMillis());
        outState.putBoolean("updated", this.synced);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        // A failure falls back to the device locale.
        try {
            this.locale = new Locale("en", "gb");
        } catch (Exception e) {
            this.locale = Locale.getDefault();
        }

        this.monthFormat = new SimpleDateFormat("MMMM yyyy", this.locale);

        this.calendarView = v.findViewById(R.id.view_calendar);
        this.countText = v.findViewById(R.id.text_count);
        this.createButton = v.findViewById(R.id.button_create);
        this.monthText = v.findViewById(R.id.text_month);
        this.previousButton = v.findViewById(R.id.button_previous);
        this.nextButton = v.findViewById(R.id.button_next);
        this.eventList = v.findViewById(R.id.view_recycler);
        this.eventList.setNestedScrollingEnabled(true);

        // Only organisers can create events; the result arrives under request code 1501.
        if(UserIndex.getInstance().isOrganizer())
        {
            this.createButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), ActivityEvent.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    DiaryCalendarFragment.this.startActivityForResult(intent, 1501);
                }
            });
        } else
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            this.createButton.setVisibility(View.INVISIBLE);
        }
        this.previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendarView.scrollToPre(true);
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendarView.scrollToNext(true);
            }
        });

        resetTimeZone();
        this.eventsByDay = new HashMap();
        this.dayEvents = new ArrayList();
        this.eventAdapter = new CalendarEventAdapter(this.dayEvents, this);
        this.eventList.setAdapter(this.eventAdapter);
        Calendar selectedDay = Calendar.getInstance();
        // Without saved state the calendar opens on today; otherwise on the saved day and with the
        // saved sync flag.
        if(savedInstanceState != null)
        {
            selectedDay.setTimeInMillis(savedInstanceState.getLong("time", System.currentTimeMillis()));
            this.synced = savedInstanceState.getBoolean("updated", this.synced);
        }
        // The widget takes 1-based months, hence the + 1.
        this.calendarView.scrollToCalendar(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH) + 1, selectedDay.get(Calendar.DATE));
    }
}
