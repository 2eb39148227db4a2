/*
 * Shows the transfers of one registry in a grid and lets the user act on one item or on a
 * selection of them. The registry is looked up in RecordIndex by the "registry_id" argument.
 * Single-item actions open a bottom sheet with request code 1221, and the chosen action comes back
 * through onActivityResult, which sends it to the toggle, share or delete path. Selection actions
 * go through the bottom toolbar when isEditable holds, and otherwise through the edit button and
 * the activity options menu. A local broadcast receiver, registered in onResume and removed in
 * onPause, redraws a row when its record's transfer changes.
 */
package app.archive;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import app.audio.ChangeState;
import app.audio.FeatureFlags;
import app.audio.VideoSurfacePlayer;
import base.BaseListFragment;
import app.callback.RegistryActionListener;
import app.device.PermissionHelper;
import app.dialog.MenuBottomSheetDialog;
import app.index.RecordIndex;
import app.recycler2.ChipSelection;
import app.log.Log2;
import app.media.MediaUtil;
import app.recycler.GridEdgeSpacingDecoration;
import app.recycler.GridSpacingDecoration;
import app.ui.adapter.ClipAdapter;
import app.util2.BundleUtils;
import app.util2.MediaUiUtils;
import app.util2.TransferUtils;

import com.feelmatic.trial.R;

import com.weldavia.archive.Clip;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Record;
import com.weldavia.archive.Registry;
import com.weldavia.client.model.Cut;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.weldavia.ui.ViewSurfacePlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of videos from a registry.
 * <p/>
 * Allows selection of clips and acting on the selection.
 */
public class RegistryFragment extends BaseListFragment<TransferRequest> {

    /**
     * Created in onViewCreated for the storage-write permission. toggleTransfer and editSelected
     * go ahead only when its checkPermissions returns true.
     */
    private PermissionHelper permissionHelper;
    /**
     * Set in onAttach only when the host context implements RegistryActionListener. Otherwise it
     * stays null, and upload and editor requests are skipped.
     */
    private RegistryActionListener listener;

    private View editContainer;
    private View clipsContainer;
    private TextView counterText;
    private View buttonsContainer;

    private Button editButton;
    private Button selectButton;
    private Button cancelButton;
    private Button selectAllButton;

    private Toolbar toolbar;
    /**
     * The bottom toolbar's own menu. It is inflated once in onCreateOptionsMenu when editable.
     * updateToolbar reads its items, so that inflation must already have happened.
     */
    private Menu toolbarMenu;

    /**
     * Duration of the slide-in and slide-out animations of the selection toolbar.
     */
    private static long ANIM_DURATION_MS = 250;

    /**
     * Registry resolved in loadData. It supplies the time for the title, the id for deletion and
     * upload, and the record set that removeRecord edits.
     */
    private Registry registry;
    /**
     * refreshView switches its span count between 1 for an empty list and 2 otherwise.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Non-null only while registered. onPause unregisters it and clears it, so registerReceiver
     * builds a new one on the next resume.
     */
    private BroadcastReceiver transferReceiver;

    /**
     * Bottom sheet opened by showItemMenu, kept so that onPause can dismiss it.
     */
    private DialogFragment actionSheet;

    /**
     * The arguments must carry "registry_id", which loadData uses to find the registry.
     */
    public static Fragment newInstance(Bundle args) {
        RegistryFragment fragment = new RegistryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_registry;
    }

    @Override
    protected void createAdapter() {
        // The adapter shares the fragment's items list and reports taps back through onItemAction.
        // In editable mode it also gets indicator padding and long-click handling.
        ClipAdapter adapter = new ClipAdapter(items, this);
        if (isEditable()) {
            adapter.setIndicatorPadding(50);
            adapter.setLongClickEnabled(true);
        }
        this.adapter = adapter;
    }

    @Override
    protected void loadData() {
        Bundle arguments = getArguments();
        String registryId = BundleUtils.getString("registry_id", arguments);
        // If the id is unknown, registry stays null and no data is set, so the list keeps its
        // initial empty state.
        registry = (Registry) RecordIndex.getInstance().findById(registryId);
        if (registry != null) {
            List allItems = registry.getTransfers();
            // Transfers are ordered by time before display, using the raw list returned by the
            // registry.
            TransferUtils.sortByTime(allItems);
            setData(allItems);
        }
    }

    @Override
    protected void setData(List<TransferRequest> items) {
        // The counter is updated first, then the base class stores the list, and then refreshView
        // adapts the layout to the new count.
        if (items != null) {
            counterText.setText(String.valueOf(items.size()));
        }
        super.setData(items);
        refreshView();
    }

    /**
     * Formats the registry time as a date with year and puts it in the action bar title. onResume
     * passes false. Passing true also turns selection mode off through updateEditState.
     */
    public void showDate(boolean hideItem) {
        Context context = getContext();
        String dateText = DateUtils.formatDateTime(context, registry.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        MediaUiUtils.setActionBarTitle(context, dateText);
        if (hideItem) {
            updateEditState();
        }
    }

    private boolean isEditable() {
        // Editable needs the compress flag on and read-only off. Several methods use this to
        // choose between the toolbar-based selection path and the edit-button path.
        return FeatureFlags.TimingFlags.compressEnabled && !FeatureFlags.readOnly;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isEditable()) {
            // onCreateOptionsMenu can run more than once, so the toolbar menu is inflated only
            // while toolbarMenu is still null. Its edit item is shown only when selection is
            // enabled. The non-editable path inflates into the activity menu instead.
            if (toolbarMenu == null) {
                inflater.inflate(R.menu.menu_toolbar_registry, toolbarMenu = toolbar.getMenu());
                MenuItem item = toolbarMenu.findItem(R.id.action_edit);
                item.setVisible(FeatureFlags.TimingFlags.selectionEnabled);
            }
        } else {
            inflater.inflate(R.menu.menu_registry, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The activity menu's delete removes the whole registry and closes the screen.
        if (id == R.id.action_delete) {
            finishWithRegistry();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The options item is disabled while the adapter is in selection mode. The non-editable
        // selection paths call invalidateOptionsMenu so that this check runs again.
        final MenuItem item = menu.findItem(R.id.action_options);
        if (item != null) {
            if (adapter instanceof ClipAdapter) {
                item.setEnabled(!((ClipAdapter) adapter).isSelectionMode());
            } else {
                item.setEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1221 matches the code passed in showItemMenu. The extras carry the row under
        // "item_index" and the chosen action id under "value". All four transfer actions go to
        // toggleTransfer, which picks pause, resume, restart or add from the transfer state rather
        // than from the action id.
        if (resultCode == Activity.RESULT_OK && requestCode == 1221) {
            Bundle extras = data.getExtras();
            int itemValue = extras.getInt("item_index");
            int actionId = extras.getInt("value");
            if (actionId == R.id.action_resume || actionId == R.id.action_stop
                    || actionId == R.id.action_upload || actionId == R.id.action_download) {
                toggleTransfer(itemValue);
            } else if (actionId == R.id.action_share) {
                shareItem(itemValue);
            } else if (actionId == R.id.action_delete) {
                deleteItemAt(itemValue);
            }
        }
    }

    private void deleteItemAt(int index) {
        TransferRequest item = (TransferRequest) adapter.getItem(index);
        removeRecord(item);
    }

    /**
     * Removes the registry from the index, sets the shared ChangeState.changed flag, and finishes
     * the hosting activity.
     */
    private void finishWithRegistry() {
        RecordIndex.getInstance().removeById(registry.getId());
        ChangeState.changed = true;
        getActivity().finish();
    }

    /**
     * The item must be a Record because of the cast. When this removes the registry's last record,
     * the whole registry is deleted and the activity finishes instead of updating the list.
     * Otherwise the item leaves the list, selection mode ends, the counter is refreshed and
     * ChangeState.changed is set.
     */
    private void removeRecord(TransferRequest item) {
        registry.removeRecord((Record) item);
        if (registry.getRecordCount() == 0) {
            finishWithRegistry();
        } else {
            items.remove(item);
            exitSelection();
            counterText.setText(String.valueOf(items.size()));
            ChangeState.changed = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregistration in onPause. The null check in
        // registerReceiver prevents a second registration.
        registerReceiver();
        showDate(false);
    }

    @Override
    public void onPause() {
        if (transferReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(transferReceiver);
            transferReceiver = null;
        }
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        // Releases the shared video player instance whenever the fragment leaves the foreground.
        VideoSurfacePlayer.getInstance().release();
        super.onPause();
    }

    private void registerReceiver() {
        if (transferReceiver == null) {
            transferReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // Only broadcasts whose transfer type is "record" are handled. The first item
                    // with a matching id is redrawn, and ids not in the list are ignored.
                    if (adapter != null
                            && "record".equals(intent.getStringExtra("feelmatic_transfer_type"))) {
                        String itemId = intent.getStringExtra("item_id");
                        // Find the item index in the list of items
                        int count = items.size();
                        for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                            if (items.get(itemIndex).getId().equals(itemId)) {
                                adapter.notifyItemChanged(itemIndex);
                                return;
                            }
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(transferReceiver,
                    new IntentFilter("broadcast.transfer"));
        }
    }

    /**
     * Builds the list of action ids offered in the sheet. Cancel is always offered. Delete is
     * offered for a Record, and for a Clip only when not read-only. Share is offered when the URI
     * is accessible. Transfer actions are offered only for items that are not yet transferred.
     */
    private void showItemMenu(int index) {
        TransferRequest item = (TransferRequest) adapter.getItem(index);
        ArrayList<Integer> actionItems = new ArrayList<>();
        if (item != null) {
            actionItems.add(R.id.action_cancel);
            if (item instanceof Record) {
                actionItems.add(R.id.action_delete);
            } else if (item instanceof Clip) {
                if (!FeatureFlags.readOnly) {
                    actionItems.add(R.id.action_delete);
                }
            }
            if (MediaUtil.isAccessible(getContext(), (item.getUri()))) {
                actionItems.add(R.id.action_share);
            }
            if (!item.isTransferred()) {
                Transfer transfer = item.getParent();
                // With no transfer yet, a Contribution offers download, and any other item offers
                // upload when canUpload allows it.
                if (transfer == null) {
                    if (item instanceof Contribution) {
                        actionItems.add(R.id.action_download);
                    } else if (canUpload(item)) {
                        actionItems.add(R.id.action_upload);
                    }
                } else {
                    int state = transfer.getState();
                    // States 0 and 1 can be stopped, 2 resumed and 4 restarted
                    switch (state) {
                        case 0:
                        case 1:
                            actionItems.add(R.id.action_stop);
                            break;
                        case 2:
                            actionItems.add(R.id.action_resume);
                            break;
                        case 4:
                            if (item instanceof Contribution) {
                                actionItems.add(R.id.action_download);
                            } else if (canUpload(item)) {
                                actionItems.add(R.id.action_upload);
                            }
                            break;
                    }
                }
            }

            // The row index travels with the sheet, and the result returns to onActivityResult
            // under request code 1221. The sheet is stored so that onPause can dismiss it.
            MenuBottomSheetDialog d = MenuBottomSheetDialog.newInstanceWithItems(R.menu.menu_sheet_clips,
                    actionItems);
            d.putArgument("item_index", index);
            d.show(this, 1221);
            actionSheet = d;
        }
    }

    /**
     * Plays an item in the activity's fullscreen player view. An accessible local URI is used
     * first. If it is not accessible, a Contribution is streamed from the server base URL joined
     * with its cut URL, and a toast says so. Any other inaccessible item plays nothing.
     */
    private void previewRemote(int index) {
        Activity activity = getActivity();
        ViewSurfacePlayer vsp = (ViewSurfacePlayer) activity.findViewById(
                R.id.player_fullscreen);
        if (vsp != null) {
            TransferRequest item = (TransferRequest) adapter.getItem(index);
            if (item != null) {
                boolean usingApiUrl = false;
                String url = item.getUri();
                Log2.debug("FragmentRegistry", url);
                if (!MediaUtil.isAccessible(getContext(), url)) {
                    url = null;
                }
                if (url == null && item instanceof Contribution) {
                    // Not available locally: play it from the server
                    Cut cutItem = (Contribution) item;
                    url = FeatureFlags.ServerUrls.fileBaseUrl + cutItem.getUrl();
                    usingApiUrl = true;
                }
                if (url != null) {
                    if (usingApiUrl) {
                        MediaUiUtils.showToast(activity,
                                "Previewing remote media");
                    }
                    vsp.loadMedia(url);
                }
            }
        } else {
            Log2.debug("FragmentRegistry", "remotePlayer not found");
        }
    }

    /**
     * True only for an accessible Record while compression is enabled, and then only if the cache
     * flag is set or the file is not an image. For example, an accessible Record image with the
     * cache flag off gives false.
     */
    private boolean canUpload(TransferRequest item) {
        boolean result = false;
        String uri = item.getUri();
        if (MediaUtil.isAccessible(getContext(), (uri))) {
            if (item instanceof Record) {
                if (FeatureFlags.TimingFlags.compressEnabled) {
                    if (FeatureFlags.TimingFlags.cacheFlag || !MediaUtil.isImageFile(getContext(), uri)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs only when storage permission is held. A missing transfer is added to the Transferrer
     * and counts as success. States 0 and 1 pause, 2 resumes and 4 restarts, and each case swaps
     * in its own failure text. Any other state, a null item or an item already transferred fails
     * with the no-operation text.
     */
    private void toggleTransfer(int index) {
        if (permissionHelper.checkPermissions()) {
            TransferRequest item = (TransferRequest) adapter.getItem(index);
            String message = getString(R.string.transfer_no_operation);
            boolean success;
            if (item != null && !item.isTransferred()) {
                Transfer transfer = (Transfer) item.getParent();
                success = true;
                if (transfer == null) {
                    Transferrer.getInstance().add(item);
                } else {
                    int state = transfer.getState();
                    switch (state) {
                        case 0:
                        case 1:
                            success = Transferrer.getInstance().pause(item);
                            message = getString(R.string.transfer_cannot_stop);
                            break;
                        case 2:
                            success = Transferrer.getInstance().resume(item);
                            message = getString(R.string.transfer_cannot_resume);
                            break;
                        case 4:
                            success = Transferrer.getInstance().restart(item);
                            message = getString(R.string.transfer_cannot_start);
                            break;
                        default:
                            success = false;
                            break;
                    }
                }
            } else {
                success = false;
            }
            // On success only the row is redrawn. On failure the message chosen above is shown as
            // a toast and logged.
            if (success) {
                adapter.notifyItemChanged(index);
            } else {
                MediaUiUtils.showToast(getActivity(), message);
                Log2.debug("FragmentRegistry", message);
            }
        }
    }

    private void shareItem(int index) {
        TransferRequest item = (TransferRequest) adapter.getItem(index);
        // Sharing is skipped silently for a missing item or an inaccessible URI.
        if (item != null && MediaUtil.isAccessible(getContext(), (item.getUri()))) {
            shareItemRemote(item);
        }
    }

    private void shareItemRemote(TransferRequest item) {
        Log2.debug("FragmentRegistry", "shareTransferable " + item.getUri());
        MediaUiUtils.shareMedia(getContext(), item.getUri());
    }

    private void shareTransferables(List<TransferRequest> items) {
        // Collects each item's URI and hands them to a single multi-item share.
        Log2.debug("FragmentRegistry", "shareTransferables" + items.size());
        List<String> list = new ArrayList<String>();
        for (TransferRequest item : items) {
            list.add(item.getUri());
        }
        MediaUiUtils.shareMediaList(getContext(), list);
    }

    /**
     * Adapter callback: the tapped child view's id decides whether to open the item sheet, preview
     * the item, or handle a counter tap.
     */
    @Override
    public void onItemAction(ChipSelection.EffectItem effectItem, int viewId, int position) {
        if (viewId == R.id.button_more) {
            showItemMenu(position);
        } else if (viewId == R.id.button_play) {
            previewRemote(position);
        } else if (viewId == R.id.text_counter) {
            onCounterClick();
        }
    }

    /**
     * Swaps the cancel button back to the select button, then resets the adapter and the toolbar
     * or edit button.
     */
    private void exitSelection() {
        cancelButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);
        updateEditState();
    }

    /**
     * Turns the adapter's selection mode off. In editable mode the toolbar slides out. Otherwise
     * the edit button is disabled and the options menu is rebuilt, so onPrepareOptionsMenu
     * re-enables the options item.
     */
    private void updateEditState() {
        if (adapter instanceof ClipAdapter) {
            ((ClipAdapter) adapter).setSelectionMode(getContext(), false, true, false);
            if (isEditable()) {
                MediaUiUtils.slideOutView(toolbar, ANIM_DURATION_MS);
            } else {
                editButton.setEnabled(false);
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Used by the select-all button. It passes checkSelection true, which in the non-editable path
     * also enables the edit button.
     */
    private void enterSelectionMode() {
        setSelectionMode(false, true);
    }

    /**
     * Used by the select button. It passes allViews true and checkSelection false, so the edit
     * button keeps its state in the non-editable path.
     */
    private void enterSelectionModeNoEdit() {
        setSelectionMode(true, false);
    }

    /**
     * Shows cancel in place of select and switches the adapter to selection mode. In editable mode
     * the toolbar is then refreshed from the selection. Otherwise the edit button and options menu
     * are updated.
     */
    private void setSelectionMode(boolean allViews, boolean checkSelection) {
        selectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        ((ClipAdapter) adapter).setSelectionMode(getContext(), true, allViews, checkSelection);
        if (isEditable()) {
            updateToolbar();
        } else {
            if (checkSelection) {
                editButton.setEnabled(true);
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    private void deleteSelected() {
        // Each selected item goes through removeRecord. That method ends selection mode after each
        // removal and finishes the activity once the registry is empty.
        for (TransferRequest item : ((ClipAdapter) adapter).getSelectedTransfers()) {
            removeRecord(item);
        }
    }

    private void shareSelected() {
        List<TransferRequest> list = ((ClipAdapter) adapter).getSelectedTransfers();
        // Only the selected items with an accessible URI are shared.
        shareTransferables(TransferUtils.filterAccessible(getContext(), list));
    }

    /**
     * Hands the listener the registry id, the ids of the uploadable subset, and the total number
     * selected. For example, 5 selected items with 3 uploadable give 3 ids and a count of 5.
     */
    private void uploadSelected() {
        if (listener == null) return;
        List<TransferRequest> transfers = ((ClipAdapter) adapter).getSelectedTransfers();
        List<TransferRequest> filteredTransfers = TransferUtils.filterUploadable(getContext(), transfers);
        List<String> ids = new ArrayList<>();
        for (TransferRequest item : filteredTransfers) {
            ids.add(item.getId());
        }

        if (listener != null) {
            listener.showUpload(registry.getId(), (ArrayList) ids, transfers.size());
        }
    }

    /**
     * Needs both the permission and a listener. The editor receives only the accessible selected
     * items, and a toast asks for a selection when none qualify.
     */
    private void editSelected() {
        if (permissionHelper.checkPermissions()) {
            if (listener != null) {
                List<TransferRequest> list = ((ClipAdapter) adapter).getSelectedTransfers();
                List<TransferRequest> accessList =
                        TransferUtils.filterAccessible(getContext(), list);
                if (accessList.size() > 0) {
                    listener.openEditor(accessList);
                } else {
                    MediaUiUtils.showToastResource(getActivity(), R.string.text_select_clips_to_edit);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Forwards permission results to the helper, which was set up with request code 1304.
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegistryActionListener) {
            this.listener = (RegistryActionListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables this fragment's options menu, so onCreateOptionsMenu and onPrepareOptionsMenu
        // are called.
        setHasOptionsMenu(true);

        final Context context = getContext();

        counterText = (TextView) view.findViewById(R.id.event_clips);
        buttonsContainer = view.findViewById(R.id.container_buttons);
        clipsContainer = view.findViewById(R.id.container_clips);
        selectButton = (Button) view.findViewById(R.id.button_select);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        selectAllButton = (Button) view.findViewById(R.id.button_select_all);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_actions);
        editButton = (Button) view.findViewById(R.id.button_edit);
        editContainer = view.findViewById(R.id.container_edit);

        // The edge decoration is sized from the toolbar height and twice the extra-large spacing.
        recyclerView.addItemDecoration(new GridEdgeSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.default_toolbar_height),
                getResources().getDimensionPixelSize(R.dimen.spacing_xxlarge) * 2));

        // Starts with two columns, and refreshView drops this to one when the list is empty.
        gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(context,
                R.dimen.spacing_medium, 2));

        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        // The toolbar's close icon leaves selection mode.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelection();
            }
        });

        // The toolbar items act on the current selection. Unknown ids return false so other
        // handlers can process them.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_edit) {
                    editSelected();
                    return true;
                } else if (id == R.id.action_delete) {
                    deleteSelected();
                    return true;
                } else if (id == R.id.action_share) {
                    shareSelected();
                    return true;
                } else if (id == R.id.action_upload) {
                    uploadSelected();
                    return true;
                }

                return false;
            }
        });

        selectButton.setOnClickListener(v -> onSelectClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        selectAllButton.setOnClickListener(v -> onSelectAllClick(v));
        editButton.setEnabled(false);
        editButton.setOnClickListener(v -> onEditClick(v));

        String[] requiredPermissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        permissionHelper = new PermissionHelper(this, requiredPermissions,
                1304, R.string.permission_storage_rationale);
        // The helper requests the storage-write permission with code 1304 and the storage
        // rationale text.
        permissionHelper.setAskedOnce(true);

        // The clips area stays hidden with a zero counter until setData runs refreshView.
        clipsContainer.setVisibility(View.GONE);
        counterText.setText(String.valueOf(0));

        // The edit container is hidden whenever the compress flag is on.
        if (FeatureFlags.TimingFlags.compressEnabled) {
            editContainer.setVisibility(View.GONE);
        }
    }

    private void onEditClick(View v) {
        editSelected();
    }

    private void onSelectAllClick(View v) {
        enterSelectionMode();
    }

    private void onCancelClick(View v) {
        exitSelection();
    }

    private void onSelectClick(View v) {
        enterSelectionModeNoEdit();
    }

    @Override
    protected Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getContext(),
                R.drawable.no_video);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.empty_video_message);
    }

    @Override
    protected Drawable getDividerDrawable() {
        return new ColorDrawable(ContextCompat.getColor(getContext(),
                R.color.color_separator_dark));
    }

    /**
     * Lays the screen out for the current count. For example, 0 items give one column, an
     * INVISIBLE button row (which keeps its space) and GONE select buttons. With 3 items and
     * selection enabled, there are two columns and the buttons are visible. It always ends outside
     * selection mode with cancel hidden.
     */
    private void refreshView() {
        int count = items.size();
        gridLayoutManager.setSpanCount((count == 0) ? 1 : 2);
        buttonsContainer.setVisibility((count == 0) ? View.INVISIBLE : View.VISIBLE);
        boolean timingFlag = FeatureFlags.TimingFlags.selectionEnabled;
        int buttonVisibility = (timingFlag && (count > 0)) ? View.VISIBLE : View.GONE;
        selectButton.setVisibility(buttonVisibility);
        selectAllButton.setVisibility(buttonVisibility);

        cancelButton.setVisibility(View.GONE);
        clipsContainer.setVisibility(View.VISIBLE);
        if (adapter != null) {
            ((ClipAdapter) adapter).setSelectionMode(getContext(),
                    false, true, false);
        }
    }

    /**
     * Shows cancel in place of select without changing the adapter's mode. Editable mode refreshes
     * the toolbar. Otherwise edit is enabled only when at least one item is selected.
     */
    private void onCounterClick() {
        selectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        if (isEditable()) {
            updateToolbar();
        } else {
            boolean enableEdit = (adapter instanceof ClipAdapter) && (((ClipAdapter) adapter).getSelectedTransfers().size() > 0);
            editButton.setEnabled(enableEdit);
        }
    }

    /**
     * Slides the toolbar in if it is INVISIBLE and titles it with the selection count. Delete
     * needs any selection, edit and share need an accessible item, and upload needs an uploadable
     * item among the accessible ones. For example, 3 selected items with 1 accessible and none
     * uploadable enable delete, edit and share, but not upload.
     */
    private void updateToolbar() {
        if (isEditable()) {
            if (toolbar.getVisibility() == View.INVISIBLE) {
                MediaUiUtils.slideInView(toolbar, ANIM_DURATION_MS);
            }
            List<TransferRequest> selection = ((ClipAdapter) adapter).getSelectedTransfers();
            int count = selection.size();
            toolbar.setTitle(String.valueOf(count));
            boolean hasSelection = (count > 0);
            MenuItem deleteItem = toolbarMenu.findItem(R.id.action_delete);
            deleteItem.setEnabled(hasSelection);
            List<TransferRequest> accessibleItems = TransferUtils.filterAccessible(getContext(), selection);
            boolean hasItems = accessibleItems.size() > 0;
            toolbarMenu.findItem(R.id.action_edit).setEnabled(hasItems);
            toolbarMenu.findItem(R.id.action_share).setEnabled(hasItems);

            boolean itemsToUpload = false;
            if (hasItems) {
                List<TransferRequest> uploadItems = TransferUtils.filterUploadable(getContext(), accessibleItems);
                itemsToUpload = (uploadItems.size() > 0);
            }
            toolbarMenu.findItem(R.id.action_upload).setEnabled(itemsToUpload);
        }
    }
}
