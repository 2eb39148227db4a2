/*
 * Shows a paged list of notices, filling it first from the notices cached in NoticeIndex and
 * switching to server results once a non-empty page arrives. onViewCreated fills announcesLocal
 * and sets showingLocal, onDataLoaded decides whether to keep that local list, and onItemAction
 * reads from whichever list is active to route a tap to a profile, a clip screen or the users tab.
 * Swiping a notice away acknowledges it on the server and, on success, removes it from the index.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.audio.ChangeState;
import app.audio.FeatureFlags;
import app.index.NoticeIndex;
import app.log.Log2;
import app.recycler.SwipeDeleteListener;
import app.ui.adapter.NoticeAdapter;
import app.util2.MediaUiUtils;
import com.weldavia.activity.ActivityClips;
import com.weldavia.activity.ActivityProfile;
import com.weldavia.activity.ActivityTabUsers;
import com.weldavia.client.model.Announce;
import com.weldavia.client.model.Contact;
import com.weldavia.client.services.ApiServices;
import com.feelmatic.trial.R;
import api.ApiCallback;
import app.base.BaseListFragment2;
import app.recycler2.ChipSelection;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

public class FragmentNotices extends BaseListFragment2<Announce> implements SwipeDeleteListener {

    /**
     * True from onViewCreated until onDataLoaded accepts a server page; it selects which list
     * onItemAction indexes into.
     */
    private boolean showingLocal;
    private List announcesLocal;

    /**
     * Both the local and the server adapter are built here, so each one gets swipe handling on
     * recyclerView with this fragment as the delete listener.
     */
    private void bindAdapter(List announces) {
        adapter = new NoticeAdapter(announces, this);
        ((NoticeAdapter) adapter).attachSwipe(recyclerView, this);
    }

    /**
     * Sets ChangeState.changed, opens ActivityTabUsers on page index 2 with CLEAR_TOP, and then
     * finishes the current activity so it is not left on the back stack.
     */
    private void openUsersTab() {
        Activity activity = getActivity();
        ChangeState.changed = true;
        Intent intent = new Intent(activity, ActivityTabUsers.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page_index", 2);
        activity.startActivity(intent);
        activity.finish();
    }

    private void handleEngageAnnounce(Announce type3App) {
        // Navigation only happens when FeatureFlags.analyticsEnabled is false; otherwise tapping
        // an engage notice does nothing.
        boolean showOnlyLegacy = FeatureFlags.analyticsEnabled;
        if (!showOnlyLegacy) {
            openUsersTab();
        }
    }

    private void openClips(Announce type3App) {
        Long feelmId = type3App.getFeelmId();
        // Schedule notices without a feelm id are ignored; the id is passed to ActivityClips as a
        // string extra.
        if (feelmId != null) {
            Intent intent = new Intent(getContext(), ActivityClips.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("feelm_id", String.valueOf(feelmId));
            startActivity(intent);
        }
    }

    private void openProfile(int position, Announce announce) {
        Contact contact = announce.getUser();
        if (contact != null) {
            Intent intent = new Intent(getContext(), ActivityProfile.class);
            intent.putExtra("user_uid", contact.getUid());
            Activity activity = getActivity();
            // The row's view holder, found by adapter position, supplies the user picture and
            // notice text as shared elements for the transition.
            startActivity(intent, MediaUiUtils.makeTransitionOptions(activity, recyclerView.findViewHolderForAdapterPosition(position),
                    R.id.user_picture, R.id.notice_text));
        }
    }

    public static Fragment newInstance() {
        return new FragmentNotices();
    }

    @Override
    protected Drawable getDividerDrawable() {
        ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.color_divider));
        return drawable;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.empty_notice_message);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notices;
    }

    @Override
    protected void onDataLoaded(List items) {
        // keep the local notices on screen when the server returns nothing
        if (announcesLocal.size() != 0 && (items == null || items.size() <= 0)) {
            // Because super is skipped here, the local adapter stays bound and showingLocal stays
            // true.
            finishLoading();
        } else {
            // Every other case, including an empty local list, goes to the base class, and from
            // then on taps index into this.items.
            showingLocal = false;
            super.onDataLoaded(items);
        }
    }

    @Override
    protected Call createRequest(String offset) {
        return ApiServices.getApiService().listNotices(offset);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem viewHolder, int viewId, int position) {
        Announce announce = null;
        if (showingLocal) {
            // While local notices are shown, the position indexes announcesLocal directly.
            announce = (Announce) announcesLocal.get(position);
        } else {
            List items = this.items;
            if (items != null && items.size() > position) {
                announce = (Announce) items.get(position);
            }
        }
        if (announce != null) {
            // A tap on the user picture always opens the profile. Any other view is dispatched by
            // notice type, the first matching type wins, and a notice that matches none of the
            // types does nothing.
            if (viewId == R.id.user_picture) {
                openProfile(position, announce);
            } else {
                if ((announce.isTypeUser())) {
                    openProfile(position, announce);
                } else if (announce.isTypeSchedule()) {
                    openClips(announce);
                } else if (announce.isTypeEngage()) {
                    handleEngageAnnounce(announce);
                }
            }
        }
    }

    @Override
    public void onItemDeleted(int position, Object announceObj) {
        // The notice leaves NoticeIndex only after the server acknowledges it, and the error toast
        // appears only while the fragment is still attached.
        final String id = ((Announce) announceObj).getId();
        ApiServices.getApiService()
                .acknowledgeNotifcation(id)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onError(String message) {
                        if (isAdded()) {
                            MediaUiUtils.showToast(getActivity(), getString(R.string.message_error_occurred, message));
                        }
                    }

                    @Override
                    public void onSuccess(String responseBody) {
                        NoticeIndex.getInstance().removeById(id);
                    }
                });
    }

    @Override
    public boolean canDelete(int position, Object p) {
        // Every row can be swiped away.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showingLocal = true;
        // A new list is built from the index items, so later removals from NoticeIndex do not
        // change the list on screen.
        announcesLocal = new ArrayList<>();
        Log2.debug("FragmentNotices", "adding local notifications");
        announcesLocal.addAll(NoticeIndex.getInstance().getItems());
        // With no cached notices, no adapter is set here and createAdapter supplies the
        // server-backed one.
        if (announcesLocal.size() > 0) {
            bindAdapter(announcesLocal);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void createAdapter() {
        // Builds the adapter over the base class's server items.
        bindAdapter(items);
    }
}
