/*
 * Team chooser field limited to teams whose isOrganizer flag is set, with a popup menu for picking
 * and a refresh button that re-syncs the profile. setEditable(true) wires the touch handler and
 * refresh button, and it picks a team automatically when only one is available. setEditable(false)
 * removes the dropdown icon and hides the refresh button. updateTeamSelection and showTeamMenu
 * both work from getAvailableTeams, and setTeam is the only place that stores the choice and
 * updates the text.
 */
package com.weldavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Team;
import com.weldavia.service.SyncDelegate;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import app.index.UserIndex;
import app.ui.ViewUtils;
import app.util2.MediaUiUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewSelectTeam extends LinearLayout {
    private Fragment fragment;
    private Team selectedTeam;

    private TextInputLayout teamLayout;
    private TextInputEditText teamEdit;

    private ImageButton refreshButton;

    // --------------------------------------------------------------
    // Constructors

    public ViewSelectTeam(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewSelectTeam(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    // --------------------------------------------------------------
    // View

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_select_team, this, true);

        this.teamLayout = rootView.findViewById(R.id.layout_team);

        this.refreshButton = rootView.findViewById(R.id.button_refresh);

        this.teamEdit = rootView.findViewById(R.id.edit_team);
        // A null key listener blocks typing, and until setEditable(true) runs the field has no
        // touch handler either.
        this.teamEdit.setKeyListener(null);
    }

    public Team getTeam() {
        return this.selectedTeam;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setEditable(boolean editable) {
        if (editable) {
            this.teamEdit.setOnTouchListener(new TouchDownListener() {
                @Override
                public void onTouchDown(View view) {
                    ViewUtils.hideKeyboard(getContext());
                    showTeamMenu();
                }
            });

            // Runs without prompting, so enabling editing fills in a single team or the empty
            // message but never pops a menu.
            updateTeamSelection(false);

            MediaUiUtils.setRightDrawable(this.teamEdit, R.drawable.ic_drop_down_grey_24dp);

            this.refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.hideKeyboard(view);
                    SyncDelegate.syncProfile(getContext(), new SyncDelegate.SyncCallback() {
                        @Override
                        public void onResult(boolean success, List teams, String message) {
                            // The result is ignored unless a fragment was set and is still added.
                            if (fragment != null && fragment.isAdded()) {
                                MediaUiUtils.postViewToast(ViewSelectTeam.this, getContext().getString(success ? R.string.text_refresh_teams_success : R.string.text_refresh_teams_fail));
                                if (success) {
                                    // With promptChoice true, more than one team after a refresh
                                    // opens the menu right away.
                                    updateTeamSelection(true);
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            MediaUiUtils.setRightDrawable(this.teamEdit, 0);
            this.refreshButton.setVisibility(GONE);
        }
    }

    public void setError(String text) {
        this.teamEdit.setError(text);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A null team shows the empty-team message and keeps any error, while a non-null team clears
     * it.
     */
    public void setTeam(Team team) {
        this.selectedTeam = team;
        if (team != null) {
            this.teamEdit.setText(team.getName());
            this.teamEdit.setError(null);
        }
        else {
            this.teamEdit.setText(R.string.empty_team_message);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Visibility also drives the enabled state, so a hidden or gone field ignores input and
        // its text is dimmed to 0.6.
        if (visibility == View.VISIBLE) {
            this.teamEdit.setEnabled(true);
            this.refreshButton.setEnabled(true);
            this.teamEdit.setAlpha(1.0f);
        }
        else {
            this.teamEdit.setEnabled(false);
            this.refreshButton.setEnabled(false);
            this.teamEdit.setAlpha(0.6f);
        }
    }

    // ---------------------------------------------------------------------
    // Private

    private List<Team> getAvailableTeams() {
        List<Team> teams = new ArrayList<>();

        List<Team> allTeams = UserIndex.getInstance().getTeams();
        // A null or empty team index yields an empty list, and a new list is built on each call.
        if (allTeams != null && allTeams.size() > 0) {
            for (Team team : allTeams) {
                if (team.isOrganizer()) {
                    teams.add(team);
                }
            }
        }
        return teams;
    }

    private void showTeamMenu() {
        final List<Team> teams = getAvailableTeams();
        int size = teams.size();
        // With one team or none there is nothing to choose, so no menu opens.
        if (size > 1) {
            List<String> options = new ArrayList<>();
            int selectedIndex = -1;
            for (int i = 0; i < size; i++) {
                Team team = teams.get(i);
                options.add(team.getName());
                // Teams are matched by id rather than by reference, so a different object with the
                // same id still counts as selected.
                if (selectedTeam != null && selectedTeam.getId() == team.getId()) {
                    selectedIndex = i;
                }
            }

            ViewUtils.showPopupMenu(this.teamEdit, options, true, selectedIndex, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The handler treats the menu item id as the position in teams, which holds
                    // only if showPopupMenu numbers items by position.
                    setTeam(teams.get(item.getItemId()));
                    return true;
                }
            });
        }
    }

    private void updateTeamSelection(boolean promptChoice) {
        List<Team> teams = getAvailableTeams();
        int size = teams.size();

        // Example: with 0 teams the empty message shows and with 1 that team is selected outright.
        // With 3, the current selection stays unless promptChoice opens the menu, and in every
        // case the dropdown icon appears only for more than one team.
        if (size == 0) {
            setTeam(null);
        } else if (size == 1) {
            setTeam(teams.get(0));
            MediaUiUtils.setRightDrawable(teamEdit, 0);
        } else if (promptChoice) {
            showTeamMenu();
        }

        // Show dropdown drawable if more than one team, else hide dropdown
        int iconId = (size > 1 ? R.drawable.ic_drop_down_grey_24dp : 0);
        MediaUiUtils.setRightDrawable(teamEdit, iconId);
    }
}
