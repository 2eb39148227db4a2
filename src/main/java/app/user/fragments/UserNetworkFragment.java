/*
 * Searches users on the server and lists the contacts returned, with a connect button that sends
 * friend requests. onViewCreated fixes one of two modes from FeatureFlags.analyticsEnabled. With
 * the flag, the tabs are hidden, selectedTab is 3 and a SearchFilter filters the loaded list
 * locally. Without it, tab positions map to modes 1, 2 and 0, and the search box only stores a
 * query and reloads. createCall sends selectedTab and the stored query to findUsers, and setData
 * feeds the local filter only in mode 3.
 */
package app.user.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.audio.FeatureFlags;
import app.delegate.SearchFilter;
import app.index.UserIndex;
import app.log.Log2;
import app.ui.adapter.UserAllAdapter;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityProfile;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;
import com.weldavia.client.services.ApiServices;
import com.google.android.material.tabs.TabLayout;

import api.ApiCallback;
import base.BaseRemoteListFragment;
import app.recycler2.ChipSelection;
import retrofit2.Call;
import app.ui.ViewUtils;

import java.util.List;

public class UserNetworkFragment extends BaseRemoteListFragment<Contact> implements TabLayout.OnTabSelectedListener {
    private TabLayout filterTabs;
    private SearchFilter searchFilter;

    // 0: name search, 1 and 2: the other tabs, 3: local filtering without tabs
    private int selectedTab = 1;
    /**
     * Query typed into the search box in mode 0; loadData sends no request while it is empty.
     */
    private String searchQuery;

    private void openProfile(Contact u, int position) {
        Intent intent = new Intent(getContext(), ActivityProfile.class).putExtra("user_uid", u.getUid());
        startActivity(intent, MediaUiUtils.makeViewHolderTransitionOptions(getActivity(), recyclerView.findViewHolderForAdapterPosition(position)));
    }

    public static Fragment newInstance() {
        Fragment f = new UserNetworkFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    private void selectTab(int selected) {
        selectedTab = selected;
        // Only name search and local filtering use the search box.
        searchFilter.setVisible(selected == 0 || selected == 3);
        // Pull-to-refresh is disabled in mode 0, where nothing can be reloaded without a query.
        refreshLayout.setEnabled(selected != 0);

        if (selected == 0) {
            // Mode 0 starts with an empty list and waits for the user to type a query.
            setData(null);
        } else {
            loadData();
        }
    }

    private void sendFriendRequest(final Contact u, final View v, final int position) {
        // The button is disabled to block repeated taps; it is re-enabled only in onError, so
        // after success it stays disabled.
        v.setEnabled(false);

        ApiServices.getApiService().askFriendship(u.getUid()).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // The contact and the index are updated even if the fragment is gone, so the
                // pending state is kept; only view work waits for isAdded.
                u.setFriendship(Profile.Relations.PENDING, false);
                UserIndex.getInstance().addContact(u);

                if (isAdded()) {
                    ViewUtils.showMessage(v, R.string.text_friendship_request_sent, true);
                    // Rebinds the row at the position captured when the button was tapped.
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onError(String message) {
                if (isAdded()) {
                    v.setEnabled(true);
                    ViewUtils.showMessage(v, v.getContext().getString(R.string.message_error_occurred, message), false);
                }
            }
        });
    }

    @Override
    protected Drawable getDividerDrawable() {
        return new ColorDrawable(ContextCompat.getColor(getContext(), R.color.color_divider));
    }

    @Override
    protected String getEmptyText() {
        // In mode 0 with items null, a search hint is shown instead of the no-results text.
        return getString((selectedTab == 0 && items == null) ? R.string.hint_user_search : R.string.empty_user_search_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_network;
    }

    @Override
    protected void loadData() {
        // Skips the server call in mode 0 until a non-empty query exists.
        if (selectedTab == 0 && TextUtils.isEmpty(searchQuery)) return;
        super.loadData();
    }

    @Override
    protected void setData(List data) {
        super.setData(data);

        // In mode 3 the unfiltered result becomes the filter's source; while a query is active,
        // data is a filtered subset and is not stored.
        if (selectedTab == 3 && !searchFilter.isFiltering()) {
            searchFilter.setItems(data);
        }
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected Call createCall(String searchQuery) {
        // The field is the query from the search box, while the parameter is the one the base
        // class passes in; the tab mode is sent first.
        return ApiServices.getApiService().findUsers(selectedTab, this.searchQuery, searchQuery);
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem vh, int id, int position) {
        ViewUtils.hideKeyboard(getActivity());
        final Contact user = items.get(position);

        // Only the connect button id sends a request; any other id opens the profile.
        if (id == R.id.button_connect) {
            View v = vh.itemView.findViewById(R.id.button_connect);
            sendFriendRequest(user, v, position);
        } else {
            openProfile(user, position);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onPause() {
        Log2.debug("FragmentUserNetwork", "onPause");
        // Pairs with attachListener in onResume, so the search box stops listening while paused.
        searchFilter.unsubscribe(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("FragmentUserNetwork", "onResume");

        // Only modes 0 and 3 show the search box, so only they listen for input.
        if (selectedTab == 0 || selectedTab == 3) {
            searchFilter.attachListener();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Reads the position from filterTabs rather than from tab. Position 0 maps to mode 1, 1 to
        // mode 2, and 2 to mode 0 (name search); any other position is ignored.
        int selected = filterTabs.getSelectedTabPosition();

        switch (selected) {
            case 0:
                selectTab(1);
                break;
            case 1:
                selectTab(2);
                break;
            case 2:
                selectTab(0);
                break;

            default:
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(View v, Bundle b2) {
        super.onViewCreated(v, b2);

        filterTabs = v.findViewById(R.id.tabbar_filter);
        // The mode is fixed here. In mode 3 no tab listener is added, so selectTab never runs and
        // selectedTab stays 3.
        if (FeatureFlags.analyticsEnabled) {
            selectedTab = 3;
            filterTabs.setVisibility(View.GONE);

            searchFilter = new SearchFilter(v, new SearchFilter.FilterCallback() {
                @Override
                public boolean matches(Object obj, String query) {
                    return matchesQuery((Contact) obj, query);
                }

                @Override
                public void publish(List items) {
                    setData(items);
                }

                public boolean matchesQuery(Contact user, String query) {
                    return user.getName().toLowerCase().contains(query.toLowerCase());
                }
            });
            searchFilter.setVisible(true);
        } else {
            filterTabs.addOnTabSelectedListener(this);

            // Each query is stored and starts a server load instead of local matching.
            searchFilter = new SearchFilter(v, new SearchFilter.QueryCallback() {
                @Override
                public void onQuery(String query) {
                    searchQuery = query;
                    loadData();
                }
            });
            // Starts hidden because selectedTab starts at 1; selectTab shows it when the
            // name-search tab is chosen.
            searchFilter.setVisible(false);
        }
    }

    @Override
    protected void createAdapter() {
        adapter = new UserAllAdapter(items, this);
    }
}
