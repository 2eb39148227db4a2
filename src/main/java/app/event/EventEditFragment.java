/*
 * Drives a form for creating a new scheduled Feelm or editing an existing one, then sends the
 * result to the API service. onViewCreated finds the views, wires their listeners and creates the
 * DiaryPeriod that holds the chosen start and end. onResume reads "feelm_id" from the arguments
 * and either binds the matching Feelm from FeelmIndex or sets up create mode, so onViewCreated
 * must run first. Date, time, contact and confirm dialogs report back through onActivityResult by
 * request code, which updates the period or the collaborator list and re-renders the form. save
 * validates everything, then creates or updates the event; each callback updates FeelmIndex, sets
 * ChangeState.changed and notifies the host listener only if the fragment is still added.
 */
package app.event;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import api.ApiCallback;
import app.audio.ChangeState;
import app.audio.DefaultSettings;
import app.audio.FeatureFlags;
import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import app.index.FeelmIndex;
import app.index.UserIndex;
import app.listener.EventEditListener;
import app.log.Log2;
import app.dialog.ContactPickerDialog;
import app.dialog.DatePickerFragment;
import app.dialog.TimePickerFragment;
import app.ui.ViewUtils;
import app.util2.CharacterFilter;
import app.util2.ErrorClearWatcher;
import app.util2.FragmentNav;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.User;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Team;
import com.weldavia.client.services.ApiServices;
import com.weldavia.ui.TouchDownListener;
import com.weldavia.ui.ViewSelectCategory;
import com.weldavia.ui.ViewSelectTeam;
import com.weldavia.util.GlideUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Controller for fragment that provides logic for creating and editing an event schedule.
 */
public class EventEditFragment extends Fragment {

    /**
     * Tag for the Log2 debug lines written while validating and saving.
     */
    private static final String LOG_TAG = "FragmentEventEdit";

    /**
     * Request code of the delete confirmation; a positive result starts revokeEvent.
     */
    private static final int REQ_DIALOG_REVOKE = 1252;
    /**
     * Request code whose positive result sets the category from the "value" extra in
     * onActivityResult.
     */
    public static final int REQ_DIALOG_CATEGORY = 1256;

    /**
     * Added to the close time when an event is bound and subtracted again in save, so a close time
     * bound and saved unchanged goes out as the same millis. It is static, so every instance
     * shares it.
     */
    private static long timeOffset;

    /**
     * Set in onAttach only when the host context implements EventEditListener.
     */
    private EventEditListener listener;

    /**
     * Re-read from the arguments on every resume. Null means create mode, and updateEvent's
     * success callback uses it to find the cached Feelm.
     */
    private String feelmId;
    /**
     * Null in create mode until a create succeeds. It decides create versus update in save,
     * whether the delete item is visible, and which start-date rule validateDates applies.
     */
    private Feelm event;
    /**
     * Working start and end values, created in onViewCreated. The pickers and the all-day switch
     * write to it, and refreshForm renders from it.
     */
    private DiaryPeriod eventForm;


    // selectors
    private ViewSelectTeam teamSelector;
    private ViewSelectCategory categorySelector;

    // fields
    private TextInputEditText titleInput;
    private TextInputEditText descriptionInput;
    private TextInputEditText startDateInput;
    private TextInputEditText startTimeInput;
    private TextInputEditText endDateInput;
    private TextInputEditText endTimeInput;
    private Button addCollaboratorsButton;
    private ChipGroup collaboratorsGroup;

    private View progressView;

    private TextInputLayout titleLayout;
    private TextInputLayout descriptionLayout;
    private TextInputLayout startDateLayout;
    private TextInputLayout startTimeLayout;
    private TextInputLayout endDateLayout;
    private TextInputLayout endTimeLayout;
    private View startTimeContainer;
    private View endTimeContainer;
    private ViewGroup startDateTimeContainer;
    private View collaboratorsContainer;
    private ViewGroup endDateTimeContainer;
    private SwitchCompat allDaySwitch;

    /**
     * One touch-down listener shared by the four date and time inputs, which open pickers instead
     * of taking typed text.
     */
    private View.OnTouchListener timeFieldClickListener;
    private Button saveButton;

    /**
     * Raw list of contact uids sent as the participants. It is null in create mode until the
     * contact picker returns. Binding fills it from the event, a picker result replaces it, and a
     * chip's close icon removes one uid.
     */
    private ArrayList collaboratorNames;


    /**
     * Last dialog shown. onActivityResult clears it, and onPause dismisses it unless it is the
     * contact picker.
     */
    private BaseDialog activeDialog;
    private View formView;
    /**
     * Captured in onCreateOptionsMenu and null before that, which is why updateDeleteMenu checks
     * it.
     */
    private MenuItem deleteMenuItem;

    private void setupCreateMode() {
        // With analyticsEnabled a team must be chosen, so the team selector is shown editable and
        // the collaborator section is hidden. Otherwise only the team selector is hidden.
        if(FeatureFlags.analyticsEnabled) {
            collaboratorsContainer.setVisibility(View.GONE);
            teamSelector.setEditable(true);
            teamSelector.setVisibility(View.VISIBLE);
        } else {
            teamSelector.setVisibility(View.GONE);
        }

        getActivity().setTitle(R.string.create_event);
        // Renders the period DiaryPeriod starts with and runs date validation on it.
        refreshForm();
    }

    private void createEvent(
            final String title,
            final String description,
            final int category,
            final Team team,
            final long startMillis,
            final long endMillis,
            List participants
    ) {
        // Swaps the progress view and the save button while the request runs; showError swaps them
        // in the reverse argument order.
        MediaUiUtils.swapViews(progressView, saveButton);
        
        // A missing team is sent as a null id.
        Long teamId = team != null ? team.getId() : null;
        // The API takes the preload flag as an int: true becomes 1, false becomes 0.
        int preloaded = FeatureFlags.TimingFlags.preloadEnabled ? 1 : 0;

        ApiServices.getApiService()
                .createFeelm(
                        title,
                        description,
                        category,
                        teamId,
                        startMillis,
                        endMillis,
                        preloaded,
                        participants
                ).enqueue(new ApiCallback() {
            @Override
            public void onError(String message) {
                showError(message);
            }

            @Override
            public void onSuccess(String id) {
                // Builds the local copy from the submitted values plus the id the server returned,
                // so the cache matches without refetching.
                Feelm schedule = new Feelm(
                        id,
                        title,
                        description,
                        startMillis,
                        endMillis,
                        category,
                        team,
                        FeatureFlags.TimingFlags.preloadEnabled
                );
                FeelmIndex.getInstance().add(schedule);
                event = schedule;
                ChangeState.changed = true;
                // The callback can arrive after the fragment has been detached, so the listener is
                // called only while it is added.
                if(isAdded()) {
                    listener.onEventCreated(id);
                }
            }
        });
    }

    private void revokeEvent() {
        // Deletion reaches this point only after the confirmation dialog returns a positive
        // result.
        MediaUiUtils.swapViews(progressView, saveButton);

        ApiServices.getApiService()
                .revokeFeelm(event.getNumericId())
                .enqueue(new ApiCallback() {
            @Override
            public void onError(String message) {
                showError(message);
            }

            @Override
            public void onSuccess(String id) {
                FeelmIndex.getInstance().addFeelm(event);
                ChangeState.changed = true;
                if(isAdded()) {
                    MediaUiUtils.swapViews(progressView, saveButton);
                    // The removal is reported with the string id, while the request itself used
                    // the numeric id.
                    listener.onEventRemoved(event.getId());
                }
            }
        });
    }

    /**
     * Team is not sent because an existing event's team can't be changed on this form.
     * Participants are sent as uids.
     */
    private void updateEvent(
            long numericId,
            final String title,
            final String description,
            final int category,
            final long startMillis,
            final long endMillis,
            List<String> participants
    ) {
        MediaUiUtils.swapViews(progressView, saveButton);

        ApiServices.getApiService()
                .updateFeelm(
                        numericId,
                        title,
                        description,
                        category,
                        startMillis,
                        endMillis,
                        participants
                ).enqueue(new ApiCallback() {
            @Override
            public void onError(String message) {
                showError(message);
            }

            @Override
            public void onSuccess(String id) {

                // On success the cached Feelm is updated in place rather than replaced, so its
                // team and participants stay as they were.
                Feelm schedule = (Feelm) FeelmIndex.getInstance().findById(feelmId);
                schedule.updateBasics(title, description, startMillis, endMillis, category);

                event = schedule;
                ChangeState.changed = true;

                if(isAdded()) {

                    MediaUiUtils.swapViews(progressView, saveButton);
                    // Forces the progress view hidden after the swap, whatever state the swap left
                    // it in.
                    progressView.setVisibility(View.GONE);
                    listener.onEventUpdated(schedule.getId());
                }
            }
        });
    }

    // --- bind form ---

    private void bindExistingEvent() {
        // Switches the screen into edit wording before the fields are filled.
        getActivity().setTitle(R.string.title_edit_event);
        saveButton.setText(R.string.save);

        long openMillis = event.getTimeOpen();

        long closeMillis = event.getTimeClose();
        // Shifted here and shifted back in save; see timeOffset.
        closeMillis += timeOffset;

        eventForm.setStartMillis(openMillis);
        eventForm.setEndMillis(closeMillis);

        titleInput.setText(event.getTitle());
        descriptionInput.setText(event.getDescription());

        // Writes the bound period into the four date and time inputs and validates it before the
        // start-lock check below.
        refreshForm();

        long currentTime = System.currentTimeMillis();
        // an event that has already started keeps its start fixed
        if(currentTime > event.getTimeOpen()) {
            startDateInput.setEnabled(false);
            startTimeInput.setEnabled(false);

            // The dimmed alpha shows the locked start fields, and the all-day switch is hidden
            // with them.
            startDateInput.setAlpha(0.6f);
            startTimeInput.setAlpha(0.6f);

            allDaySwitch.setVisibility(View.GONE);

        } else {
            if (eventForm.isEndsAtMidnight()) {
                // Checking the switch fires its listener, which calls onAllDayChanged(true) and
                // refreshes the form again with the time rows hidden.
                allDaySwitch.setChecked(true);
            }
        }

        // A null category becomes -1, which hides the category selector instead of preselecting a
        // value.
        int categoryType = event.getCategory() != null
                ? event.getCategory()
                : -1;

        if(categoryType == -1) {
            categorySelector.setVisibility(View.GONE);
        } else {
            categorySelector.setCategory(categoryType);
            categorySelector.setVisibility(View.VISIBLE);
        }

        Team team = event.getTeam();

        // Rebuilds both the uid list sent on save and the contacts shown as chips. Participants
        // without a user are skipped in both.
        collaboratorNames = new ArrayList<>();
        List<Contact> participants = new ArrayList<>();
        List<Participant> eventParticipants = event.getParticipants();
        if(eventParticipants != null) {
            for(Participant participant : eventParticipants) {
                Contact contact = participant.getUser();
                if(contact != null) {
                    collaboratorNames.add(contact.getUid());
                    participants.add(contact);
                }
            }
        }

        // Chips get close icons only when the event has no team.
        showCollaborators(participants, team == null);

        // A team event keeps its team: the selector is shown read-only and the add-collaborators
        // button is hidden.
        if(team != null) {
            teamSelector.setTeam(team);
            teamSelector.setEditable(false);
            teamSelector.setVisibility(View.VISIBLE);
            addCollaboratorsButton.setVisibility(View.GONE);
        } else {
            teamSelector.setVisibility(View.GONE);
        }
    }

    // --- get from form ---

    private String getDescription() {
        return descriptionInput.getText().toString();
    }

    private String getTitle() {
        return titleInput.getText().toString();
    }

    /**
     * Arguments holding "feelm_id" open the form in edit mode, and arguments without it open
     * create mode. onResume reads getArguments() directly, so args must not be null.
     */
    public static EventEditFragment newInstance(Bundle args) {
        EventEditFragment fragment = new EventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // --- listeners ---

    private void onAllDayChanged(boolean atMidnight) {
        // Stores the flag in the period, then refreshForm hides or shows both time rows and
        // revalidates.
        eventForm.setEndsAtMidnight(atMidnight);
        refreshForm();
    }

    private void showError(String errorMessage) {
        // Skipped when the fragment is detached, because getView and getString need it attached.
        if (isAdded()) {
            ViewUtils.showMessage(getView(), getString(R.string.message_error_occurred, errorMessage), false);
            MediaUiUtils.swapViews(saveButton, progressView);
        }
    }

    private void refreshForm() {
        // Called after every change to the period, so the inputs always show its current values.
        final Context ctx = getContext();

        startDateInput.setText(eventForm.formatStartDate(ctx));
        // Each error is cleared as its text is rewritten; validateDates at the end may set one
        // again.
        startDateLayout.setError(null);

        startTimeInput.setText(eventForm.formatStartTime(ctx));
        startTimeLayout.setError(null);

        endDateInput.setText(eventForm.formatEndDate(ctx));
        endDateLayout.setError(null);

        endTimeInput.setText(eventForm.formatEndTime(ctx));
        endTimeLayout.setError(null);

        boolean endsAtMidnight = eventForm.isEndsAtMidnight();

        // An all-day period has no time of day to pick, so both time rows are hidden.
        startTimeContainer.setVisibility(endsAtMidnight ? View.GONE : View.VISIBLE);
        endTimeContainer.setVisibility(endsAtMidnight ? View.GONE : View.VISIBLE);

        // Validating here shows date errors as soon as a value changes, not only on save.
        validateDates();
    }

    private void save() {
        // Nothing is sent unless every rule in validateForm passes.
        if (validateForm()) {
            String title = getTitle();
            String description = getDescription();

            long open = eventForm.getStartMillis();
            long close = eventForm.getEndMillis();

            long ruralOffset = timeOffset;
            // Undoes the shift added in bindExistingEvent. For example, with a bound close of 1000
            // ms, the form holds 1000 plus the offset and 1000 is sent.
            close -= ruralOffset;

            Log2.debug(LOG_TAG,"doSave " + title + " " + new Date(open) + " " + new Date(close));

            // A null event means nothing has been created yet, so the team from the selector goes
            // with the create call. Otherwise the numeric id of the bound event is updated.
            if (event == null) {
                createEvent(
                        title,
                        description,
                        categorySelector.getCategory(),
                        teamSelector.getTeam(),
                        open,
                        close,
                        collaboratorNames
                );
            } else {
                updateEvent(
                        event.getNumericId(),
                        title,
                        description,
                        categorySelector.getCategory(),
                        open,
                        close,
                        collaboratorNames
                );
            }
        }
    }

    private void applyEndDate(int month, int day, int year) {
        // Each apply method changes one part of the period and then re-renders, so every picker
        // result is validated at once.
        eventForm.setEndDate(month, day, year);
        refreshForm();
    }

    private void applyEndTime(int hour, int minute) {
        eventForm.setEndTime(hour, minute);
        refreshForm();
    }

    private void applyStartDate(int month, int day, int year) {
        eventForm.setStartDate(month, day, year);
        refreshForm();
    }

    private void applyStartTime(int hour, int minute) {
        eventForm.setStartTime(hour, minute);
        refreshForm();
    }

    private void showDatePicker(int field) {

        Bundle args = new Bundle();
        // "item_index" is 0 for start and 1 for end; onActivityResult reads it back from the
        // result to choose the start or end setter.
        args.putInt("item_index", field);

        // Preloads the picker with the current date of the field being edited. Any other index
        // passes no date.
        if(field == 0) {
            args.putInt("year", eventForm.getStartYear());
            args.putInt("month", eventForm.getStartMonth());
            args.putInt("day", eventForm.getStartDay());
        } else if(field == 1) {
            args.putInt("year", eventForm.getEndYear());
            args.putInt("month", eventForm.getEndMonth());
            args.putInt("day", eventForm.getEndDay());
        }

        activeDialog = DatePickerFragment.newInstance(args);
        // Result comes back under request code 1205.
        activeDialog.showForResult(this, 1205);
    }

    private void showDeleteConfirm() {
        activeDialog = ConfirmDialog.newInstance(
                R.string.dialog_delete_event_message,
                R.string.delete, R.string.cancel
        );
        // A positive answer reaches onActivityResult and triggers revokeEvent.
        activeDialog.showForResult(this, REQ_DIALOG_REVOKE);
    }

    private void showTimePicker(int field) {

        Bundle args = new Bundle();
        args.putInt("item_index", field);

        // Same index scheme as the date picker, with hour and minute preloaded; the result comes
        // back under 1206.
        if(field == 0) {
            args.putInt("hour", eventForm.getStartHour());
            args.putInt("minute", eventForm.getStartMinute());
        } else if(field == 1) {
            args.putInt("hour", eventForm.getEndHour());
            args.putInt("minute", eventForm.getEndMinute());
        }
        activeDialog = TimePickerFragment.newInstance(args);
        activeDialog.showForResult(this, 1206);
    }

    private void showCollaboratorPicker() {

        // Without contacts there is nothing to pick, so a message is shown and no dialog opens.
        long count = UserIndex.getInstance().getContacts().size();
        if(count <= 0) {
            ViewUtils.showMessage(getView(), R.string.no_contacts, false);
            return;
        }

        Bundle args = new Bundle();
        args.putInt("title_id", R.string.add_collaborators);
        // Passes the current uids as the initial selection; this is null in create mode before any
        // pick.
        args.putStringArrayList("values", collaboratorNames);

        activeDialog = ContactPickerDialog.newInstance(args);
        // Result comes back under 1207 with the chosen uids in "values".
        activeDialog.showForResult(this, 1207);
    }

    @Override
    public void onAttach(Context context) {
        // A host that does not implement EventEditListener leaves listener null.
        super.onAttach(context);
        if (context instanceof EventEditListener) {
            listener = (EventEditListener) context;
        }
    }

    private void onFieldClicked(final View v) {
        // Maps each tapped view to its picker, 0 for start and 1 for end. Other ids do nothing.
        switch (v.getId()) {
            case R.id.event_start_date:
                showDatePicker(0);
                break;
            case R.id.event_start_time:
                showTimePicker(0);
                break;
            case R.id.event_end_date:
                showDatePicker(1);
                break;
            case R.id.event_end_time:
                showTimePicker(1);
                break;
            case R.id.button_add_collaborators:
                showCollaboratorPicker();
                break;
        }
    }


    private void updateDeleteMenu() {
        // Delete applies only to an existing event. This is called from both onCreateOptionsMenu
        // and onResume because either may happen first.
        if(deleteMenuItem != null) {
            deleteMenuItem.setVisible(event != null);
        }
    }

    private void showCollaborators(List participants, boolean editable) {

        // A null or empty list returns before removeAllViews, leaving the chips already shown.
        if(participants == null || participants.size() <= 0) {
            return;
        }
        collaboratorsGroup.removeAllViews();
        for(Object it : participants) {
            Contact contact = (Contact) it;
            final Chip chip = new Chip(
                    getContext(),
                    null,
                    R.attr.ChipStyleDark
            );
            chip.setText(contact.getName());
            // An editable chip's close icon removes the uid from collaboratorNames as well as
            // removing the chip, so the next save leaves that collaborator out.
            if(editable) {
                chip.setCloseIconVisible(true);
                chip.setFocusable(true);
                chip.setClickable(true);
                chip.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        collaboratorNames.remove(contact.getUid());
                        collaboratorsGroup.removeView(chip);
                    }
                });
            }

            // Chip colour comes from the participant's status in the bound event: 1 is green, 2 is
            // the accent colour, and anything else stays grey. Contacts not in the event, or any
            // contact in create mode, stay grey.
            int backgroundColor = R.color.color_cool_grey;
            if(event != null) {
                Participant participant = event.findParticipant(contact.getUid());
                if(participant != null) {
                    if(participant.getStatus() == 1) {
                        backgroundColor = R.color.color_lightish_green;
                    } else if(participant.getStatus() == 2) {
                        backgroundColor = R.color.color_accent;
                    }
                }
            }

            chip.setChipBackgroundColorResource(backgroundColor);
            GlideUtils.loadImage(FeatureFlags.ServerUrls.pictureBaseUrl, contact.getPicture(), chip);
            collaboratorsGroup.addView(chip);
        }
    }

    private boolean validateForm() {
        Context ctx = getContext();
        // Hides the keyboard before errors appear, so they are not covered.
        ViewUtils.hideKeyboard(ctx);

        // All errors are cleared first, then each rule is checked on its own, so every failing
        // field shows its error at once.
        titleLayout.setError(null);
        startDateLayout.setError(null);
        startTimeLayout.setError(null);
        endDateLayout.setError(null);
        endTimeLayout.setError(null);
        teamSelector.setError(null);
        categorySelector.setError(null);

        String requiredMessage = ctx.getString(R.string.error_field_required);

        // -1 stands for no category chosen.
        final boolean validCategory = categorySelector.getCategory()
                != -1;

        // A team is required only when analyticsEnabled.
        final boolean validTeam = !FeatureFlags.analyticsEnabled || teamSelector.getTeam() != null;

        if(!validTeam) {
            teamSelector.setError(requiredMessage);
        }

        if(!validCategory) {
            categorySelector.setError(requiredMessage);
        }

        String title = getTitle();
        boolean validTitle = false;

        // The title needs text and at least minTitleLength characters. For example, with a minimum
        // of 3, "ab" gets the short-field error and the message shows 3.
        if (TextUtils.isEmpty(title)) {
            titleLayout.setError(requiredMessage);
        } else if(title.length() < DefaultSettings.minTitleLength) {
            int minLength = DefaultSettings.minTitleLength;
            titleLayout.setError(ctx.getString(R.string.error_field_short, minLength));
        } else {
            validTitle = true;
        }

        // Dates are validated even when other fields have already failed, so their errors show
        // too.
        boolean validDates = validateDates();

        return validTitle && validDates && validTeam && validCategory;
    }

    private boolean validateDates() {
        final Context ctx = getContext();

        // The rules are checked in order, and the first one that fails sets a single error. For
        // example, open and close both at 10:00 give an interval of 0 and the invalid-interval
        // error.
        long open = eventForm.getStartMillis();
        long close = eventForm.getEndMillis();
        long interval = close - open;

        Log2.debug(LOG_TAG,"open " + open);
        Log2.debug(LOG_TAG,"close " + close);
        Log2.debug(LOG_TAG,"duration " + interval);

        boolean valid = false;

        startDateLayout.setError(null);
        startTimeLayout.setError(null);

        endDateLayout.setError(null);
        endTimeLayout.setError(null);

        long current = System.currentTimeMillis();

        // A start more than shortIntervalMs in the past is rejected for a new event, or for a
        // bound event that has not started yet. An event that has already started skips this rule
        // because its start is locked.
        if(event == null && open < current - DefaultSettings.shortIntervalMs) {
            startDateLayout.setError(ctx.getString(R.string.error_invalid_start_date));
        } else if(event != null && event.getTimeOpen() > System.currentTimeMillis()
            && open < current - DefaultSettings.shortIntervalMs) {
            startDateLayout.setError(ctx.getString(R.string.error_invalid_start_date));
        } else if(close < current) {
            endDateLayout.setError(ctx.getString(R.string.error_invalid_end_date));
        } else if(interval <= 0) {
            endDateLayout.setError(ctx.getString(R.string.error_invalid_time_interval));
        } else if(interval < DefaultSettings.mediumIntervalMs) {
            endDateLayout.setError(ctx.getString(R.string.error_too_short_interval));
        } else if(interval > DefaultSettings.weekIntervalMs) {
            endDateLayout.setError(ctx.getString(R.string.error_too_long_interval));
        } else {
            valid = true;
        }

        return valid;
    }

    // --- activity methods ---

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The delete item is visible only once an event is bound.
        inflater.inflate(R.menu.menu_delete, menu);
        deleteMenuItem = menu.findItem(R.id.action_delete);
        updateDeleteMenu();
    }

    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                          final Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu would not be called and the delete item would never
        // appear.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_event_edit, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Only opens the confirmation dialog; the revoke waits for its positive result.
            showDeleteConfirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Open pickers and confirmations are dismissed when the screen pauses, but the contact
        // picker is left open.
        if(activeDialog != null && !(activeDialog instanceof ContactPickerDialog)) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        // Read on every resume, so the mode always follows the current arguments.
        feelmId = args.getString("feelm_id");

        if (feelmId != null) {
            Feelm eventCheck2 = (Feelm) FeelmIndex.getInstance().findById(feelmId);
            if(eventCheck2 != null) {
                if(eventCheck2 != event) { // bound once: a resume keeps the user's unsaved edits
                    event = eventCheck2;
                    bindExistingEvent();
                }
            } else {
                // The id no longer matches any cached event, so the screen is closed with a
                // message instead of showing an empty form.
                FragmentNav.popOrFinishWithMessage(this, getString(R.string.error_local_event_fot_found));
            }
        } else {
            // Runs on every resume in create mode, and refreshForm renders from the existing
            // period, so earlier picks survive.
            setupCreateMode();
        }

        // Resumes can switch an unsaved form to a created event, so the delete item is rechecked
        // here.
        updateDeleteMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        formView = view.findViewById(R.id.form);

        progressView = view.findViewById(R.id.progress);
        saveButton = view.findViewById(R.id.button_save);

        titleLayout = view.findViewById(R.id.event_layout_title);
        descriptionLayout = view.findViewById(R.id.event_layout_description);
        startDateLayout = view.findViewById(R.id.event_layout_start_date);
        startTimeLayout = view.findViewById(R.id.event_layout_start_time);
        endDateLayout = view.findViewById(R.id.event_layout_end_date);
        endTimeLayout = view.findViewById(R.id.event_layout_end_time);

        categorySelector = view.findViewById(R.id.selector_category);
        categorySelector.setFragment(this);
        teamSelector = view.findViewById(R.id.selector_team);
        teamSelector.setFragment(this);

        titleInput = view.findViewById(R.id.event_title);
        descriptionInput = view.findViewById(R.id.event_description);

        startDateInput = view.findViewById(R.id.event_start_date);
        startTimeInput = view.findViewById(R.id.event_start_time);

        endDateInput = view.findViewById(R.id.event_end_date);
        endTimeInput = view.findViewById(R.id.event_end_time);

        startDateTimeContainer = view.findViewById(R.id.container_start_date_time);
        endDateTimeContainer = view.findViewById(R.id.container_end_date_time);

        allDaySwitch = view.findViewById(R.id.event_all_day);

        startTimeContainer = view.findViewById(R.id.event_container_start_time);
        endTimeContainer = view.findViewById(R.id.event_container_end_time);

        collaboratorsContainer = view.findViewById(R.id.container_collaborators);

        addCollaboratorsButton = view.findViewById(R.id.button_add_collaborators);
        collaboratorsGroup = view.findViewById(R.id.event_collaborators);

        // The same character filter is applied to title and description input.
        titleInput.setFilters(new InputFilter[]{new CharacterFilter()});
        descriptionInput.setFilters(new InputFilter[]{new CharacterFilter()});

        // Touching blank form space hides the keyboard. Returning false lets the touch go on to
        // other handlers.
        formView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(getContext());
                }
                return false;
            }
        });

        // With no key listener the date and time fields can't be typed into; they change only
        // through the pickers.
        startDateInput.setKeyListener(null);
        startTimeInput.setKeyListener(null);

        endDateInput.setKeyListener(null);
        endTimeInput.setKeyListener(null);

        titleInput.addTextChangedListener(new ErrorClearWatcher(titleLayout));

        // Reacts on touch down, so the picker opens on the first touch without the field needing
        // focus.
        timeFieldClickListener = new TouchDownListener() {
            @Override
            public void onTouchDown(View v) {
                ViewUtils.hideKeyboard(getActivity());
                onFieldClicked(v);
            }
        };

        startDateInput.setOnTouchListener(timeFieldClickListener);
        startTimeInput.setOnTouchListener(timeFieldClickListener);
        endDateInput.setOnTouchListener(timeFieldClickListener);
        endTimeInput.setOnTouchListener(timeFieldClickListener);

        addCollaboratorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(getActivity());
            onFieldClicked(view);
            }
        });

        // Animates the containers as the time rows are hidden or shown by the all-day switch.
        startDateTimeContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        endDateTimeContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ViewUtils.hideKeyboard(getActivity());
                onAllDayChanged(checked);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                save();
            }
        });

        // Created here, before onResume binds or renders it; binding would fail if it were still
        // null.
        eventForm = new DiaryPeriod();

        // Hides the category selector when categories are turned off by the feature flags.
        if(!FeatureFlags.TimingFlags.categoriesEnabled) {
            categorySelector.setVisibility(View.GONE);
        }
    }

    // --- activity results ---

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result, including a cancel, means the dialog is gone, so the reference is dropped.
        activeDialog = null;
        // -1 is Activity.RESULT_OK, so cancelled dialogs change nothing. A successful result must
        // carry extras.
        if (resultCode == -1) {

            Bundle args = data.getExtras();
            int index, hour, minute;
            int year, month, day;

            switch(requestCode) {
                case REQ_DIALOG_REVOKE:
                    revokeEvent();
                    break;
                case REQ_DIALOG_CATEGORY:
                    categorySelector.setCategory(args.getInt("value"));
                    break;
                case 1205 :
                    // "item_index" tells whether the start or the end date was picked.
                    index = args.getInt("item_index");
                    year = args.getInt("year");
                    month = args.getInt("month");
                    day = args.getInt("day");
                    if(index == 0) {
                        applyStartDate(year, month, day);
                    } else {
                        applyEndDate(year, month, day);
                    }
                    break;
                case 1206 :
                    // Same routing for the time picker: 0 updates the start time and anything else
                    // the end time.
                    index = args.getInt("item_index");
                    hour = args.getInt("hour");
                    minute = args.getInt("minute");
                    if(index == 0) {
                        applyStartTime(hour, minute);
                    } else {
                        applyEndTime(hour, minute);
                    }
                    break;
                case 1207 :
                    // Replaces the whole uid list with the picker's selection. Each uid is looked
                    // up in UserIndex, unknown ones are skipped, and the chips are redrawn
                    // editable.
                    collaboratorNames = args.getStringArrayList("values");

                    if(collaboratorNames != null && isAdded()) {
                        List<User> avatars = new ArrayList<>();
                        for(String index2 : (ArrayList<String>) collaboratorNames) {
                            User avatar2 = (User) UserIndex.getInstance()
                                    .findById(index2);
                            if(avatar2 != null) {
                                avatars.add(avatar2);
                            }
                        }
                        showCollaborators(avatars, true);
                    }
                    break;
            }
        }
    }
}
