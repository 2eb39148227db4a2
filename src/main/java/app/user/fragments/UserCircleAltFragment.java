/*
 * Variant of UserCircleFragment that lists only the visible contacts from UserIndex. It tracks
 * ChangeState.followingChanged instead of contactsChanged.
 */
package app.user.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.weldavia.archive.User;

import app.index.UserIndex;
import app.audio.ChangeState;

import java.util.List;

public class UserCircleAltFragment extends UserCircleFragment {

    public static Fragment newInstance() {
        Fragment f = new UserCircleAltFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    protected void loadData() {
        List<User> items = UserIndex.getInstance().getVisibleContacts();
        // Cleared so that the parent's createAdapter passes false to setShowBorder.
        paginated = false;

        // Strictly more than ten, so a list of exactly 10 keeps the search box hidden.
        boolean filter = items.size() > 10;
        searchFilter.setVisible(filter);

        setData(items);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected boolean consumeDataChanged() {
        boolean changed = ChangeState.followingChanged;
        if (changed) ChangeState.followingChanged = false;
        return changed;
    }
}
