/*
 * Lists the user's contacts from UserIndex sorted by name, with a local search box, and opens a
 * profile on tap. onViewCreated builds the collator comparator and the SearchFilter that setData
 * needs. Every list passed to setData is sorted, whether it comes from loadData or from the
 * filter's publish callback, before it reaches the base class. The filter gets the full list as
 * its source only when no query is active. syncData re-syncs users and reloads on success.
 */
package app.user.fragments;

import app.delegate.SearchFilter;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.index.UserIndex;
import app.ui.adapter.UserCircleAdapter;
import app.util2.MediaUiUtils;
import app.audio.ChangeState;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityProfile;
import com.weldavia.archive.User;
import com.weldavia.service.SyncDelegate;

import base.BaseListFragment;
import app.recycler2.ChipSelection;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserCircleFragment extends BaseListFragment<User> {
    /**
     * Static, so it is shared by all instances and replaced in each onViewCreated; it must be
     * built before setData first runs.
     */
    private static Comparator nameComparator;

    protected SearchFilter searchFilter;

    /**
     * Subclasses clear this flag; createAdapter passes it to setShowBorder.
     */
    protected boolean paginated = true;

    public static Fragment newInstance() {
        Fragment f = new UserCircleFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    protected Drawable getDividerDrawable() {
        return new ColorDrawable(ContextCompat.getColor(getContext(), R.color.color_divider));
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.empty_network_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_circle;
    }

    @Override
    protected void loadData() {
        List<User> items = UserIndex.getInstance().getContacts();
        // The search box appears only when there are more than 10 contacts.
        boolean filter = items.size() > 10;
        searchFilter.setVisible(filter);
        setData(items);
    }

    @Override
    protected void setData(List data) {
        // Sorts the given list in place, so the caller's list is reordered too; data must be
        // non-null.
        Collections.sort(data, nameComparator);
        super.setData(data);

        // While a query is active, the published list is a filtered subset, and storing it as the
        // source would lose the other contacts.
        if (!searchFilter.isFiltering()) {
            searchFilter.setItems(data);
        }
    }

    @Override
    protected void syncData() {
        SyncDelegate.syncUsers2(getContext(), new SyncDelegate.SyncCallback() {
            @Override
            public void onResult(boolean success, List result, String message){
                if (isAdded()) {
                    hideProgress();
                    if (success) {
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
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected boolean consumeDataChanged() {
        boolean changed = ChangeState.contactsChanged;
        if (changed) ChangeState.contactsChanged = false;
        return changed;
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem vh, int id, int position) {
        // position indexes items. The profile screen gets the user's uid under the user_uid extra
        // and runs a transition from that row's view holder.
        User u = items.get(position);

        Intent intent = new Intent(getContext(), ActivityProfile.class).putExtra("user_uid", u.getUid());
        startActivity(intent, MediaUiUtils.makeViewHolderTransitionOptions(getActivity(), recyclerView.findViewHolderForAdapterPosition(position)));
    }

    @Override
    public void onPause() {
        // Detached here and reattached in onResume, so the filter only listens while the fragment
        // is resumed.
        searchFilter.unsubscribe(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchFilter.attachListener();
    }

    @Override
    public void onViewCreated(View v, Bundle b2) {
        super.onViewCreated(v, b2);

        // Collator.getInstance uses the default locale's rules, so names sort by language order
        // rather than by raw character codes.
        final Collator collator = Collator.getInstance();
        nameComparator = new Comparator() {
            public int compareUsers(User user1, User user2) {
                return collator.compare(user1.getName(), user2.getName());
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareUsers((User) obj1, (User) obj2);
            }
        };

        searchFilter = new SearchFilter(v, new SearchFilter.FilterCallback() {
            @Override
            public boolean matches(Object obj, String query) {
                // Matching is a case-insensitive substring test on the name, e.g. the query "AN"
                // matches "Diana".
                return matchesQuery((User) obj, query);
            }

            @Override
            public void publish(List items) {
                // Filter results go through setData, so they are sorted by name like the full
                // list.
                setData(items);
            }

            public boolean matchesQuery(User user, String query) {
                return user.getName().toLowerCase().contains(query.toLowerCase());
            }
        });
    }

    @Override
    protected void createAdapter() {
        UserCircleAdapter adapter = new UserCircleAdapter(items, this);
        // The border is shown only for the paginated base list.
        adapter.setShowBorder(paginated);
        this.adapter = adapter;
    }
}
