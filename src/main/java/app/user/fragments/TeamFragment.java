/*
 * Shows the teams held by UserIndex as a list. loadData reads the teams and passes them to
 * setData. syncData asks SyncDelegate to sync users and, on success, reloads from the index.
 * consumeDataChanged reads and resets the shared ChangeState.teamsChanged flag, so each change is
 * reported once.
 */
package app.user.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Team;
import com.weldavia.service.SyncDelegate;

import app.audio.ChangeState;
import app.index.UserIndex;
import app.ui.adapter.TeamAdapter;
import app.util2.MediaUiUtils;

import base.BaseListFragment;
import app.recycler2.ChipSelection;

import java.util.List;

public class TeamFragment extends BaseListFragment<Team> {

    public static Fragment newInstance() {
        Fragment f = new TeamFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.empty_team_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_circle;
    }

    @Override
    protected void loadData() {
        setData(UserIndex.getInstance().getTeams());
    }

    @Override
    protected void syncData() {
        SyncDelegate.syncUsers2(getContext(), new SyncDelegate.SyncCallback() {
            @Override
            public void onResult(boolean success, List result, String message){
                // The sync result can arrive after the fragment is detached, so isAdded guards
                // every UI call and getActivity; a late result is dropped and hideProgress is not
                // called.
                if (isAdded()) {
                    hideProgress();
                    if (success) {
                        // The old list is dropped before reloading, so the next setData starts
                        // from fresh index data.
                        items = null;
                        loadData();
                    } else {
                        MediaUiUtils.showToast(getActivity(), message);
                    }
                }
            }
        });
    }

    @Override
    protected boolean consumeDataChanged() {
        boolean changed = ChangeState.teamsChanged;
        // The flag is reset only when it was set, so a change yields true once and later calls
        // return false until other code sets the flag again.
        if (changed) ChangeState.teamsChanged = false;
        return changed;
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem vh, int id, int position) {
        // Team items have no click action.
    }

    @Override
    protected void createAdapter() {
        adapter = new TeamAdapter(items, this);
    }
}
