/*
 * Drives a fragment's metadata form: title, description, tags, privacy radios, category picker,
 * team selection and an optional destination switch. The constructor finds the views in the
 * fragment's root view, so that view must already exist; it also installs input filters and hides
 * sections according to feature flags. bind fills the views from an Info or a file name, validate
 * reads and checks them, and buildInfo turns the current state back into an Info. Category, team
 * and destination live in fields rather than in the text, and the team list comes from UserIndex
 * or EngageIndex depending on FeatureFlags.analyticsEnabled.
 */
package app.delegate;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.archive.Info;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Destination;
import com.weldavia.client.model.Team;
import com.weldavia.service.SyncDelegate;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.util2.CharacterFilter;
import app.util2.MediaUiUtils;
import app.util2.TagFilter;

import app.index.EngageIndex;
import app.index.UserIndex;

import app.audio.ConfigManager;
import app.audio.FeatureFlags;

import app.dialog.GridDialog;

import app.dialog.BaseDialog;

import app.ui.TextLayoutUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MetadataForm {
    /**
     * 0 means no category chosen; validate treats any value of 0 or below as missing when
     * categories exist.
     */
    private int categoryId;
    /**
     * Cleared by onDetach so openCategoryPicker stops opening dialogs.
     */
    private boolean active;
    private TextInputEditText teamEdit;
    private TextInputEditText titleEdit;
    private TextInputEditText tagsEdit;
    private TextInputEditText descriptionEdit;
    private TextInputEditText categoryEdit;
    private ViewGroup privacyContainer;
    private ViewGroup destinationContainer;
    private ViewGroup teamContainer;
    private RadioButton publicRadio;
    private RadioButton circleRadio;
    private RadioButton personalRadio;
    private TextInputLayout teamLayout;
    private TextInputLayout titleLayout;
    private TextInputLayout categoryLayout;
    private TextInputLayout tagsLayout;
    private TextInputLayout descriptionLayout;
    private ImageButton refreshButton;
    /**
     * Snapshots of the text inputs, filled by readInputs or bind; buildInfo uses them as they are,
     * so they may lag the views unless inputs are read first.
     */
    private String title, description, tags;
    /**
     * 0 public, 1 circle, 2 personal, matching the radio mapping in readInputs and bind.
     */
    private int privacy;
    private Team selectedTeam;
    private Destination selectedDestination;
    private Switch destinationSwitch;
    private BaseDialog categoryDialog;
    private androidx.fragment.app.Fragment fragment;

    public MetadataForm(Fragment f) {
        fragment = f;
        active = true;
        // getView() must be non-null, so the form must be created after the fragment's view
        // exists.
        View rootView = f.getView();
        privacyContainer = rootView.findViewById(R.id.container_privacy);
        destinationContainer = rootView.findViewById(R.id.container_destination);
        teamEdit = rootView.findViewById(R.id.edit_team);
        titleEdit = rootView.findViewById(R.id.edit_title);
        descriptionEdit = rootView.findViewById(R.id.edit_description);
        tagsEdit = rootView.findViewById(R.id.edit_tags);
        categoryEdit = rootView.findViewById(R.id.edit_category);
        publicRadio = rootView.findViewById(R.id.radio_privacy_public);
        circleRadio = rootView.findViewById(R.id.radio_privacy_circle);
        personalRadio = rootView.findViewById(R.id.radio_privacy_personal);
        titleLayout = rootView.findViewById(R.id.layout_title);
        descriptionLayout = rootView.findViewById(R.id.layout_description);
        tagsLayout = rootView.findViewById(R.id.layout_tags);
        categoryLayout = rootView.findViewById(R.id.layout_category);
        teamLayout = rootView.findViewById(R.id.layout_team);
        destinationSwitch = rootView.findViewById(R.id.switch_destination);
        teamContainer = rootView.findViewById(R.id.container_team);
        refreshButton = rootView.findViewById(R.id.button_refresh_teams);
        // The same negative offset, 5 dp converted to pixels, is applied to each layout's error
        // text.
        float errorPadding = -ViewUtils.dpToPx(5.0F, rootView.getContext());
        TextLayoutUtils.setErrorPadding(titleLayout, errorPadding);
        TextLayoutUtils.setErrorPadding(descriptionLayout, errorPadding);
        TextLayoutUtils.setErrorPadding(tagsLayout, errorPadding);
        TextLayoutUtils.setErrorPadding(categoryLayout, errorPadding);
        TextLayoutUtils.setErrorPadding(teamLayout, errorPadding);
        TextLayoutUtils.setRequiredMessage(titleLayout, f.getString(R.string.error_field_required));
        // One CharacterFilter instance is shared by title and description; tags run TagFilter
        // first and then that same filter.
        InputFilter[] titleFilters = { new CharacterFilter() };
        descriptionEdit.setFilters(titleFilters);
        tagsEdit.setFilters(new InputFilter[] { new TagFilter(), titleFilters[0] });
        titleEdit.setFilters(titleFilters);
        // Without a key listener these fields cannot be typed into; their values come only from
        // the category picker and the team menu.
        categoryEdit.setKeyListener(null);
        teamEdit.setKeyListener(null);
        // The picker is wired only when categories are enabled and the category_values array is
        // not empty.
        if (FeatureFlags.TimingFlags.categoriesEnabled) {
            if (f.getResources().getIntArray(R.array.category_values).length > 0) {
                categoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (focused) {
                            ViewUtils.hideKeyboard(view);
                            // Focus opens the picker only while no category is chosen, whereas a
                            // touch below always opens it on ACTION_DOWN and consumes every touch
                            // event.
                            if (categoryId == 0)
                                openCategoryPicker();
                        }
                    }
                });
                categoryEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            openCategoryPicker();
                        }
                        return true;
                    }
                });
            } else {
                categoryId = 0; // no categories available
            }
        } else {
            categoryLayout.setVisibility(View.GONE);
            categoryId = 0;
        }
        // The privacy section is shown only when the warmStart flag is on.
        if (!FeatureFlags.TimingFlags.warmStart) {
            privacyContainer.setVisibility(View.GONE);
        }
        if (!FeatureFlags.TimingFlags.categoriesEnabled) {
            categoryLayout.setVisibility(View.GONE);
        }
        if (!FeatureFlags.SyncFlags.descriptionEnabled) {
            descriptionLayout.setVisibility(View.GONE);
        }
        if (!FeatureFlags.SyncFlags.tagsEnabled) {
            tagsLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Opens a grid dialog with the current category preselected, but only while the form is active
     * and no dialog is showing (no reference yet, or one whose getDialog() is null), so repeated
     * taps do not stack dialogs.
     */
    private void openCategoryPicker() {
        ViewUtils.hideKeyboard(fragment.getActivity());
        if (active && (categoryDialog == null || categoryDialog.getDialog() == null)) {
            Bundle args = ConfigManager.getInstance().getCategoriesBundle();
            args.putInt("title_id", R.string.dialog_categories_title);
            args.putInt("value", categoryId);
            args.putInt("item_layout", R.layout.item_category);
            categoryDialog = GridDialog.newInstance(args);
            categoryDialog.showForResult(fragment, 1256);
        }
    }
    /**
     * Lists team names in loadTeams order and preselects the current team by id, or nothing (-1)
     * when none matches; with an empty list no menu is shown.
     */
    private void showTeamMenu(View view) {
        final List teams = loadTeams();
        List teamNames = new ArrayList<>();
        int selectIndex = -1;
        int teamCount = teams.size();
        if (teamCount > 0) {
            for (int teamIndex = 0; teamIndex < teamCount; ++teamIndex) {
                Team team = (Team) teams.get(teamIndex);
                teamNames.add(team.getName());
                if (selectedTeam != null && selectedTeam.getId() == team.getId()) {
                    selectIndex = teamIndex;
                }
            }
            ViewUtils.showPopupMenu(view, teamNames, true, selectIndex, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item id is used as an index into teams, so the menu's item ids must be
                    // the positions in teamNames.
                    selectedTeam = (Team) teams.get(item.getItemId());
                    teamEdit.setText(selectedTeam.getName());
                    teamLayout.setError(null);
                    return true;
                }
            });
        }
    }
    /**
     * Refreshes from the same source that loadTeams reads, chosen by analyticsEnabled.
     */
    private void refreshTeams(SyncDelegate.SyncCallback callback) {
        if (FeatureFlags.analyticsEnabled) {
            SyncDelegate.syncProfile(fragment.getContext(), callback);
        } else {
            SyncDelegate.syncEngagements2(callback);
        }
    }
    /**
     * An id with no matching category, 0 included unless a category has that id, blanks the text.
     */
    private void updateCategoryField() {
        Category category = ConfigManager.getInstance().findCategory(categoryId);
        if (category != null) {
            categoryEdit.setText(category.name);
            categoryLayout.setError(null);
        } else {
            categoryEdit.setText("");
        }
    }
    /**
     * Zero teams shows a message and clears the selection; one team is selected automatically;
     * more teams get a dropdown icon and a touch listener that opens the menu, opened at once when
     * openMenu is true. With analyticsEnabled off, loadTeams always holds at least the personal
     * team, so only the UserIndex list can reach the empty case.
     */
    private void updateTeamField(boolean openMenu) {
        final List teams = loadTeams();
        int teamCount = teams.size();
        if (teamCount == 0) {
            teamEdit.setText(R.string.empty_team_message);
            MediaUiUtils.setRightDrawable(teamEdit, 0);
            selectedTeam = null;
            return;
        }
        if (teamCount == 1) {
            selectedTeam = (Team) teams.get(0);
            teamEdit.setText(selectedTeam.getName());
            MediaUiUtils.setRightDrawable(teamEdit, 0);
        } else {
            if (selectedTeam != null) {
                teamEdit.setText(selectedTeam.getName());
            }
            MediaUiUtils.setRightDrawable(teamEdit, R.drawable.spinner_dropdown);
            teamEdit.setFocusable(true);
            teamEdit.setFocusableInTouchMode(true);
            teamEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        ViewUtils.hideKeyboard(view);
                        showTeamMenu(teamEdit);
                    }
                    return true;
                }
            });
            if (openMenu) {
                showTeamMenu(teamEdit);
            }
        }
    }
    /**
     * A required empty value gets the required error; a value longer than the layout's counter
     * maximum gets the invalid error, e.g. 101 characters with a maximum of 100. A passing field
     * keeps any earlier error; only clearErrors removes them.
     */
    private boolean validateField(TextInputLayout field, String value, boolean required) {
        if (required && TextUtils.isEmpty(value)) {
            field.setError(fragment.getString(R.string.error_field_required));
            return false;
        }
        if (value.length() > field.getCounterMaxLength()) {
            field.setError(fragment.getString(R.string.error_field_invalid));
            return false;
        }
        return true;
    }
    private void readInputs() {
        title = titleEdit.getText().toString().trim();
        description = descriptionEdit.getText().toString().trim();
        tags = tagsEdit.getText().toString().trim();
        // If neither circle nor personal is checked, privacy falls back to 0.
        privacy = circleRadio.isChecked() ? 1 : (personalRadio.isChecked() ? 2 : 0);
    }
    /**
     * With analytics on this is always true; otherwise it needs an EngageIndex with at least one
     * engage item, so the built-in personal team alone does not count.
     */
    private boolean hasTeams() {
        boolean hasTeams = true;
        if (!FeatureFlags.analyticsEnabled) {
            EngageIndex engageIndex = EngageIndex.getInstance();
            if (engageIndex == null || engageIndex.collectEngageItems().size() <= 0) {
                hasTeams = false;
            }
        }
        return hasTeams;
    }
    private void clearErrors() {
        titleLayout.setError(null);
        descriptionLayout.setError(null);
        tagsLayout.setError(null);
        categoryLayout.setError(null);
        teamLayout.setError(null);
    }
    /**
     * Linear search over a fresh loadTeams list; returns null when no team has the id. Without
     * analytics, id 0 matches the personal team.
     */
    private Team findTeamById(long id) {
        Team result = null;
        List teams = loadTeams();
        int count = teams.size();
        for (int i = 0; i < count; ++i) {
            Team item = (Team) teams.get(i);
            if (item.getId() == id) {
                result = item;
                break;
            }
        }
        return result;
    }
    /**
     * The non-analytics branch builds a new list on every call with the personal team, id 0,
     * always first.
     */
    private List loadTeams() {
        if (FeatureFlags.analyticsEnabled) {
            return UserIndex.getInstance().getTeams();
        } else {
            List teams = new ArrayList<>();
            teams.add(new Team(0L, fragment.getString(R.string.team_personal))); // includes default personal team
            EngageIndex engageIndex = EngageIndex.getInstance();
            if (engageIndex != null) {
                teams.addAll(engageIndex.collectEngageItems());
            }
            return teams;
        }
    }
    public boolean validate() {
        readInputs();
        // The non-short-circuit & runs all three checks, so every failing field shows its error in
        // one pass.
        boolean valid = validateField(titleLayout, title, true) &
                        validateField(descriptionLayout, description, false) &
                        validateField(tagsLayout, tags, false);
        // Category is required only when categories are enabled, none is chosen and category
        // values exist.
        if (FeatureFlags.TimingFlags.categoriesEnabled && categoryId <= 0
                && fragment.getResources().getIntArray(R.array.category_values).length > 0) {
            categoryLayout.setError(fragment.getString(R.string.error_field_required));
            valid = false;
        }
        // A team is required only when hasTeams reports teams available.
        if (selectedTeam == null && hasTeams()) {
            teamLayout.setError(fragment.getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }
    /**
     * bind(null, null) keeps these reset values, writes them into the views and sets title to null
     * from the file name argument.
     */
    public void clear() {
        description = null;
        tags = null;
        privacy = 0;
        categoryId = 0;
        selectedTeam = null;
        selectedDestination = null;
        teamEdit.setText("");
        bind(null, null);
    }
    /**
     * The file name is the title only when info is null; otherwise the Info's title wins. An
     * unknown team id leaves selectedTeam null.
     */
    public void bind(String fileName, Info info) {
        title = fileName;
        if (info != null) {
            title = info.getTitle();
            description = info.getText();
            tags = info.getTags();
            privacy = info.getPrivacy();
            categoryId = info.getCategory();
            selectedTeam = findTeamById(info.getTeamId());
            selectedDestination = ConfigManager.getInstance().findDestination(info.getDestinationId());
        }
        if (hasTeams()) {
            updateTeamField(false);
            // Each bind replaces the refresh listener; the callback touches the UI only while the
            // fragment is added and, on success, rebuilds the team field and opens the menu.
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.hideKeyboard(view);
                    SyncDelegate.SyncCallback callback = new SyncDelegate.SyncCallback() {
                        @Override
                        public void onResult(boolean complete, List events, String message) {
                            if (fragment.isAdded()) {
                                MediaUiUtils.showToastResource(fragment.getActivity(), complete ? R.string.text_refresh_teams_success : R.string.text_refresh_teams_fail);
                                if (complete) {
                                    updateTeamField(true);
                                }
                            }
                        }
                    };
                    refreshTeams(callback);
                }
            });
        } else {
            // Hiding the section and clearing the selection lets validate pass without a team,
            // since hasTeams is false.
            selectedTeam = null;
            teamContainer.setVisibility(View.GONE);
        }
        if (FeatureFlags.SyncFlags.destinationEnabled) {
            destinationContainer.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so restoring the switch from bound state
            // does not replace selectedDestination with the configured default.
            destinationSwitch.setOnCheckedChangeListener(null);
            destinationSwitch.setChecked(selectedDestination != null);
            destinationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on picks ConfigManager's current destination, not the one
                    // read from Info.
                    selectedDestination = isChecked ? ConfigManager.getInstance().getDestination() : null;
                }
            });
        } else {
            selectedDestination = null;
            destinationContainer.setVisibility(View.GONE);
        }
        clearErrors();
        titleEdit.setText(title);
        descriptionEdit.setText(description);
        tagsEdit.setText(tags);
        publicRadio.setChecked(privacy == 0);
        circleRadio.setChecked(privacy == 1);
        personalRadio.setChecked(privacy == 2);
        updateCategoryField();
    }
    /**
     * With shouldReadInputs false the Info is built from the last read or bound values; team and
     * destination ids are set only when selected.
     */
    public Info buildInfo(boolean shouldReadInputs) {
        if (shouldReadInputs) {
            readInputs();
        }
        Info info = new Info(title);
        info.setDetails(description, tags, categoryId, privacy);
        if (selectedTeam != null) {
            info.setTeamId(selectedTeam.getId());
        }
        if (selectedDestination != null) {
            info.setDestinationId(selectedDestination.id);
        }
        return info;
    }
    /**
     * After this, openCategoryPicker opens no more dialogs.
     */
    public void onDetach() {
        active = false;
        categoryEdit.setCompoundDrawables(null, null,null, null);
    }
    /**
     * Dropping the reference lets the next openCategoryPicker create a fresh dialog.
     */
    public void closeCategoryDialog() {
        if (categoryDialog != null) {
            categoryDialog.dismiss();
            categoryDialog = null;
        }
    }
    public void hideDestination() {
        destinationContainer.setVisibility(View.GONE);
    }
    public void hidePrivacy() {
        privacyContainer.setVisibility(View.GONE);
    }
    public void hideTagsLayout() {
        tagsLayout.setVisibility(View.GONE);
    }
    public void setTitle(String text) {
        title = text;
        titleEdit.setText(text);
    }
    /**
     * Updates the shown name; an id with no matching category blanks the field.
     */
    public void setCategoryId(int id) {
        categoryId = id;
        updateCategoryField();
    }
}
