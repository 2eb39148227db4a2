package com.weldavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputLayout;
import com.haibin.calendarview.CalendarView;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Feelm;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.services.ApiServices;
import com.weldavia.ui.ViewSelectCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import app.audio.Personalizer;
import app.dialog.MenuBottomSheetDialog;
import app.event.DiaryCalendarFragment;
import app.event.DiaryPeriod;
import app.event.InvitesFragment;
import app.index.FeelmIndex;
import app.ui.adapter.ClipAdapter;
import okhttp3.RequestBody;

/** Events: the diary, the event form and the event's page, through the activities and the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // the calendar leaves room for its day's list
public class EventsDiaryTest extends LocalServer {
    private static final long HOUR = 3600_000L;
    private static final Map<String, String> emails = new java.util.HashMap<>();

    @Before
    public void deviceRegistered() {
        await(() -> Personalizer.getInstance().hasDeviceId());
    }

    @Test
    public void createAnEventWithTwoParticipantsAndSeeItOnTheCalendar() throws Exception {
        String amy = signUp("amy.d@example.com", "Amy", "Dale");
        String bob = signUp("bob.d@example.com", "Bob", "Dale");
        String cid = signUp("cid.d@example.com", "Cid", "Dale");
        for (String friend : new String[]{bob, cid}) {
            signIn(friend);
            ApiServices.getApiService().askFriendship(amy).execute();
            signIn(amy);
            ApiServices.getApiService().acceptFriendship(friend).execute();
        }
        login(null, "amy.d@example.com", "secret1"); // its boot sync brings the friends and the plan

        ActivityController<ActivityTabDiary> diary = Robolectric.buildActivity(ActivityTabDiary.class).setup();
        DiaryCalendarFragment calendar = find(diary.get(), DiaryCalendarFragment.class);
        calendar.getView().findViewById(R.id.button_create).performClick();
        Intent create = shadowOf(diary.get()).getNextStartedActivityForResult().intent;
        ActivityEvent editor = Robolectric.buildActivity(ActivityEvent.class, create).setup().get();
        View form = shown(editor).getView();
        ((TextView) form.findViewById(R.id.event_title)).setText("Harbour race");
        ((ViewSelectCategory) form.findViewById(R.id.selector_category)).setCategory(1);
        form.findViewById(R.id.button_add_collaborators).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView contacts = find(picker.getWindow().getDecorView(), RecyclerView.class);
        click(contacts, 0);
        click(contacts, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.button_save).performClick();
        await(editor::isFinishing);

        Feelm event = (Feelm) FeelmIndex.getInstance().getItems().get(0);
        assertEquals(event.getId(), shadowOf(editor).getResultIntent().getStringExtra("feelm_id"));
        List<String> invited = new ArrayList<>();
        for (Object p : ApiServices.getApiService().loadFeelm(event.getNumericId()).execute().body().item.getParticipants()) {
            invited.add(((Participant) p).getUser().getUid());
        }
        assertEquals(List.of(bob, cid), invited);
        // the contributions are fetched when it closes
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(event.getHashId(), job.getId());
        assertEquals(event.getId(), job.getExtras().getString("feelm_id"));
        assertTrue(Math.abs(event.getTimeClose() - System.currentTimeMillis() - job.getMinLatencyMillis()) < 60_000);

        diary.pause().resume();
        assertEquals("Harbour race", dayOf(calendar, event.getTimeOpen()));

        // an edit left for a moment keeps what was typed
        ActivityController<ActivityEvent> edit = Robolectric.buildActivity(ActivityEvent.class,
                new Intent().putExtra("feelm_id", event.getId())).setup();
        TextView title = shown(edit.get()).getView().findViewById(R.id.event_title);
        assertEquals("Harbour race", title.getText().toString());
        title.setText("Harbour race, heats");
        edit.pause().resume();
        assertEquals("Harbour race, heats", title.getText().toString());

        // a participant's calendar has it from the server; a tap opens it
        signIn(bob);
        DiaryCalendarFragment other = find(Robolectric.buildActivity(ActivityTabDiary.class).setup().get(),
                DiaryCalendarFragment.class);
        await(() -> FeelmIndex.getInstance().findById(event.getId()) != null);
        assertEquals("Harbour race", dayOf(other, event.getTimeOpen()));
        click(other.getView().findViewById(R.id.view_recycler), 0);
        Intent opened = shadowOf(other.getActivity()).getNextStartedActivity();
        assertEquals(ActivityClips.class.getName(), opened.getComponent().getClassName());
        assertEquals(event.getId(), opened.getStringExtra("feelm_id"));
    }

    @Test
    public void acceptAnInvitationThenArchiveTheEvent() throws Exception {
        String eve = signUp("eve.d@example.com", "Eve", "Dale");
        String fay = signUp("fay.d@example.com", "Fay", "Dale");
        signIn(eve);
        long id = createEvent(fay, System.currentTimeMillis() - HOUR);

        signIn(fay);
        ActivityTabDiary diary = Robolectric.buildActivity(ActivityTabDiary.class).setup().get();
        ((ViewPager) diary.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        RecyclerView invites = find(diary, InvitesFragment.class).getView().findViewById(R.id.recycler_view);
        await(() -> invites.getAdapter() != null && invites.getAdapter().getItemCount() == 1);
        click(invites, 0);
        ActivityController<ActivityClips> clips = Robolectric.buildActivity(ActivityClips.class,
                shadowOf(diary).getNextStartedActivity()).setup();
        View page = shown(clips.get()).getView();
        await(() -> page.findViewById(R.id.container_pending_invite).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.button_invite_accept).performClick();
        await(() -> page.findViewById(R.id.container_pending_invite).getVisibility() == View.GONE);
        assertEquals(1, ApiServices.getApiService().loadFeelm(id).execute().body().item.findMyParticipant().getStatus());
        assertTrue(((Feelm) FeelmIndex.getInstance().findById(String.valueOf(id))).isAccepted());
        // the event goes on and has no clips yet: the participant records for it
        View camera = page.findViewById(R.id.button_camera);
        assertTrue(camera.isShown());
        camera.performClick();
        Intent record = shadowOf(clips.get()).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), record.getComponent().getClassName());
        assertEquals(String.valueOf(id), record.getStringExtra("feelm_id"));

        shadowOf(clips.get()).clickMenuItem(R.id.action_delete);
        await(clips.get()::isFinishing);
        assertNull(FeelmIndex.getInstance().findById(String.valueOf(id)));
        assertTrue(ApiServices.getApiService().syncFeelms(0L).execute().body().items.isEmpty());
    }

    @Test
    public void anAllDayEventEndsAtTheMidnightAfterTheDayPicked() {
        DiaryPeriod period = new DiaryPeriod();
        period.setEndTime(16, 30);
        period.setEndsAtMidnight(true);
        period.setEndDate(2025, Calendar.JANUARY, 10);
        assertEquals(10, period.getEndDay());
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 11).getTimeInMillis(), period.getEndMillis());
    }

    @Test
    public void downloadAContribution() throws Exception {
        String gil = signUp("gil.d@example.com", "Gil", "Dale");
        String hal = signUp("hal.d@example.com", "Hal", "Dale");
        signIn(gil);
        long id = createEvent(hal, System.currentTimeMillis() - HOUR);
        signIn(hal);
        Schedule invite = ApiServices.getApiService().loadFeelm(id).execute().body().item;
        ApiServices.getApiService().acceptInvite(id, invite.findMyParticipant().getId(), 1).execute();
        byte[] clip = new byte[70_000];
        new java.util.Random(7).nextBytes(clip);
        com.weldavia.shared.client.services.ApiServices.UploadService uploads =
                com.weldavia.shared.client.services.ApiServices.getUploadService();
        String uri = uploads.prepare(clip.length, "c", Map.of("mode", "1", "feelm", String.valueOf(id))).execute().body().uri;
        uploads.transfer(clip.length, "bytes 0-" + (clip.length - 1) + "/" + clip.length, "c", uri,
                RequestBody.create(clip)).execute();

        signIn(gil);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityClips clips = Robolectric.buildActivity(ActivityClips.class,
                new Intent().putExtra("feelm_id", String.valueOf(id))).setup().get();
        Fragment page = shown(clips);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() instanceof ClipAdapter && list.getAdapter().getItemCount() == 1);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_more).performClick();
        idle();
        MenuBottomSheetDialog sheet = find(clips, MenuBottomSheetDialog.class);
        RecyclerView actions = sheet.getView().findViewById(R.id.recycler_view);
        await(() -> actions.findViewHolderForAdapterPosition(0) != null);
        View download = actions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Download", ((TextView) download.findViewById(R.id.menu_text)).getText().toString());
        download.performClick();

        Contribution contribution = (Contribution) ((Feelm) FeelmIndex.getInstance().findById(String.valueOf(id)))
                .getContributions().get(0);
        await(() -> contribution.getUri() != null);
        assertArrayEquals(clip, Files.readAllBytes(new File(contribution.getUri()).toPath()));
    }

    @Test
    public void anEventClosingBeforeItOpensIsRefused() throws Exception {
        signIn(signUp("ida.d@example.com", "Ida", "Dale"));
        ActivityEvent editor = Robolectric.buildActivity(ActivityEvent.class).setup().get();
        View form = shown(editor).getView();
        ((TextView) form.findViewById(R.id.event_title)).setText("Late start");
        ((ViewSelectCategory) form.findViewById(R.id.selector_category)).setCategory(1);
        // opens in three days; still closes two hours after now
        form.findViewById(R.id.event_start_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.button_save).performClick();
        idle();

        assertEquals(editor.getString(R.string.error_invalid_time_interval),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.event_layout_end_date)).getError()));
        assertFalse(editor.isFinishing());
        assertTrue(ApiServices.getApiService().syncFeelms(0L).execute().body().items.isEmpty());
    }

    /** An event of the signed-in user with one participant, open for two hours from the given time. */
    private static long createEvent(String participant, long open) throws Exception {
        String id = ApiServices.getApiService().createFeelm("Quay walk", null, 1, null, open, open + 2 * HOUR, 1,
                List.of(participant)).execute().body().result;
        return Long.parseLong(id);
    }

    /** The titles the calendar lists on the day of the time. */
    private static String dayOf(DiaryCalendarFragment calendar, long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        ((CalendarView) calendar.getView().findViewById(R.id.view_calendar)).scrollToCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        RecyclerView list = calendar.getView().findViewById(R.id.view_recycler);
        await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.event_title)).getText().toString();
    }

    private static String signUp(String email, String first, String last) {
        String uid = LocalServer.signUp(email, "secret1", first, last);
        emails.put(uid, email);
        return uid;
    }

    /** The account's session, opened as after a login. */
    private static void signIn(String uid) {
        LocalServer.signIn(uid, emails.get(uid));
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }
}
