/*
 * Shows a grid that merges Feelm and Registry transfer collections, sorted newest first, and opens
 * the matching activity when one is tapped. loadItems reads both indexes, sorts them and hands the
 * list to setData of the base list fragment. syncData runs a remote sync whose callback reloads
 * the local data on success. ChangeState.changed is a shared static flag: startCamera sets it, and
 * consumeDataChanged reads and clears it. While the fragment is resumed, a local broadcast
 * receiver redraws the cell whose collection holds the transfer named in the broadcast.
 */
package app.archive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import app.recycler2.ChipSelection;
import app.audio.BuildFlags;
import app.audio.ChangeState;
import base.BaseListFragment;
import app.index.FeelmIndex;
import app.index.RecordIndex;
import app.log.Log2;
import app.recycler.GridSpacingDecoration;
import app.ui.adapter.ArchiveAdapter;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityCamera;
import com.weldavia.activity.ActivityClips;
import com.weldavia.activity.ActivityRegistry;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Registry;
import com.weldavia.service.SyncDelegate;
import com.weldavia.shared.client.transfer.TransferCollection;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArchiveFragment extends BaseListFragment<TransferCollection> {
    /**
     * Non-null only between registerTransferReceiver and onPause; the null check there keeps
     * repeated onResume calls from registering twice.
     */
    private BroadcastReceiver transferReceiver;
    /**
     * Created in onViewCreated; loadItems changes its span count, so loadItems needs the view to
     * exist first.
     */
    private GridLayoutManager gridLayoutManager;

    /**
     * Sets the shared change flag before launching the camera, so the next consumeDataChanged call
     * returns true.
     */
    private void startCamera() {
        ChangeState.changed = true;

        Activity activity = getActivity();

        Intent intent = new Intent(activity, ActivityCamera.class);
        activity.startActivity(intent);
    }

    /**
     * Picks the target by runtime type: a Feelm opens ActivityClips with its id under feelm_id;
     * any other item is cast to Registry and opens ActivityRegistry with registry_id.
     */
    private void openItem(int position) {
        Activity activity = getActivity();

        TransferCollection item = items.get(position);
        Intent intent;

        if (item instanceof Feelm) {
            intent = new Intent(activity, ActivityClips.class);
            intent.putExtra("feelm_id", ((Feelm) item).getId());
        } else {
            Registry registry = (Registry)item;
            intent = new Intent(activity, ActivityRegistry.class);
            intent.putExtra("registry_id", registry.getId());
        }

        activity.startActivity(intent);
    }

    private void onFabClick(View v) {
        startCamera();
    }

    /**
     * Callback of syncData. It returns early once the fragment is detached, because hideProgress
     * and the toast need an attached activity. On success it reloads from the local indexes;
     * otherwise it shows the service message.
     */
    private void onServiceResult(boolean success, List items, String message) {
        if (!isAdded())
            return;

        hideProgress();

        if (success) {
            items = null;
            loadData();
        } else {
            MediaUiUtils.showToast(getActivity(), message);
        }
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem item, int viewId, int position) {
        openItem(position);
    }

    public static Fragment newInstance() {
        return new ArchiveFragment();
    }

    @Override
    protected Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(requireContext(), R.drawable.no_video);
    }

    @Override
    protected String getEmptyText() {
        Resources resources = getResources();
        return resources.getString(R.string.empty_archive_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_archive;
    }

    @Override
    protected void syncData() {
        SyncDelegate.syncFeelms2((success, items, message) -> onServiceResult(success, items, message));
    }

    @Override
    protected boolean consumeDataChanged() {
        // Reports each change once: after startCamera the first call returns true and clears the
        // flag, and the second call returns false.
        boolean result = ChangeState.changed;

        if (result)
            ChangeState.changed = false;

        return result;
    }

    @Override
    protected void loadData() {
        loadItems();
    }

    /**
     * Builds a fresh list on every call. Feelm items are added only outside trial builds, and
     * Registry records are always added.
     */
    private void loadItems() {
        List<TransferCollection> collections = new ArrayList<>();

        if (!BuildFlags.trial)
            collections.addAll(FeelmIndex.getInstance().getItems());
        
        collections.addAll(RecordIndex.getInstance().getItems());

        // newest first
        Collections.sort(collections, new Comparator() {
            // Feelm items sort by open time; every other item is cast to Registry and sorts by its
            // time.
            private long timeOf(TransferCollection item) {
                if (item instanceof Feelm)
                    return ((Feelm)item).getTimeOpen();

                return ((Registry)item).getTime();
            }

            public int compareByTime(TransferCollection left, TransferCollection right) {

                // Compares right against left, so later times come first; times 5 and 9 end up
                // ordered 9, 5.
                return Long.valueOf(timeOf(right)).compareTo(Long.valueOf(timeOf(left)));
            }

            @Override
            public int compare(Object leftObject, Object rightObject) {
                TransferCollection left = (TransferCollection)leftObject;
                TransferCollection right = (TransferCollection)rightObject;

                return compareByTime(left, right);
            }
        });

        // An empty list gets a single span; any other list gets two columns, matching the spacing
        // decoration set in onViewCreated.
        gridLayoutManager.setSpanCount(collections.size() == 0 ? 1 : 2);

        setData(collections);
    }

    @Override
    protected void createAdapter() {
        adapter = new ArchiveAdapter(items, this);
    }

    private void registerTransferReceiver() {
        if (transferReceiver != null)
            return;

        transferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored until createAdapter has produced an adapter.
                if (adapter == null)
                    return;

                String type = intent.getStringExtra("feelmatic_transfer_type");

                // Only clip and contribution transfers belong to these collections. The scan stops
                // at the first collection holding a transfer with the broadcast id, so only that
                // one cell is rebound.
                if (type.equals("clip") || type.equals("contribution")) {
                    String id = intent.getStringExtra("item_id");

                    int count = items.size();

                    for (int index = 0; index < count; index++) {
                        for (TransferRequest transfer: (List<TransferRequest>) items.get(index).getTransfers()) {
                            if (id.equals(transfer.getId())) {
                                adapter.notifyItemChanged(index);
                                return;
                            }
                        }
                    }
                }
            }
        };

        // LocalBroadcastManager delivers only in-process broadcasts, here those with the action
        // broadcast.transfer.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(transferReceiver, new IntentFilter("broadcast.transfer"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();

        // Starts with two columns; loadItems drops to one when the list is empty.
        gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(context, R.dimen.spacing_xlarge, 2));

        // Trial builds turn off pull-to-refresh and show the camera button instead.
        if (BuildFlags.trial) {
            refreshLayout.setEnabled(false);

            FloatingActionButton fabButton = view.findViewById(R.id.fab);
            fabButton.setVisibility(View.VISIBLE);
            fabButton.setOnClickListener(target -> onFabClick(target));
        }
    }

    @Override
    public void onResume() {
        Log2.debug("FragmentArchive", "onResume");

        super.onResume();

        registerTransferReceiver();
    }

    @Override
    public void onPause() {
        Log2.debug("FragmentArchive", "onPause");

        // Pairs with the registration in onResume; clearing the field lets the next resume
        // register again.
        if (transferReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(transferReceiver);
            transferReceiver = null;
        }

        super.onPause();
    }
}
