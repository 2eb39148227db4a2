/*
 * Lists video assets from the server in a grid and drives their downloads. When the switch is on,
 * loadData syncs through SyncDelegate and onAssetsLoaded shows the items held by SassetIndex; the
 * switch state is kept in Preferences. Item buttons either play a video or open a bottom-sheet
 * menu whose choice comes back through onActivityResult under request code 1221 and goes to
 * retryTransfer, deleteAsset or shareVideo. Transfers go through Transferrer after a storage
 * permission check, and the helper's tag holds either an item position or null for all items, so
 * onRequestPermissionsResult can continue the right action. A local broadcast receiver, present
 * only between onResume and onPause, redraws the row whose transfer changed.
 */
package app.fragments2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.FeatureFlags;
import app.audio.VideoSurfacePlayer;
import app.device.PermissionHelper;
import app.device.Preferences;
import app.dialog.MenuBottomSheetDialog;
import app.index.SassetIndex;
import app.base.BaseListFragment2;
import app.log.Log2;
import app.media.MediaUtil;
import app.recycler.GridEdgeSpacingDecoration;
import app.recycler.GridSpacingDecoration;
import app.recycler2.ChipSelection;
import app.ui.adapter.SassetAdapter;
import app.util2.MediaUiUtils;
import app.ui.ViewUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.Sasset;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.service.SyncDelegate;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.weldavia.ui.ViewSurfacePlayer;

import java.util.ArrayList;
import java.util.List;

// Video assets fragment

public class VideoAssetsFragment extends BaseListFragment2<Sasset> {

    /**
     * Non-null only between onResume and onPause; the null check in registerTransferReceiver
     * prevents a second registration.
     */
    private BroadcastReceiver transferReceiver;
    /**
     * Kept so onPause can dismiss an open menu.
     */
    private DialogFragment actionSheet;
    private Switch sassetsSwitch;
    private TextView eventClipsCountView;
    private View clipsTextContainer;
    private Button downloadButton;
    /**
     * displayItems switches its span count between one and two columns.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Its tag holds the item position for a single transfer, or null when all transfers were
     * requested.
     */
    private PermissionHelper storagePermissionHelper;

    // Delete the video file associated with the selected item
    private void deleteAsset(int adapterPosition) {
        Sasset item = (Sasset) adapter.getItem(adapterPosition);
        if (item != null) {
            MediaUtil.deleteMedia(getContext(), item.getUri());
            item.setLocalPath(null);
            item.save();
            adapter.notifyItemChanged(adapterPosition);
        }
    }

    // Respond to "sassets" switch change
    private void onSassetsToggled(CompoundButton buttonView, boolean isChecked) {
        // The refresh button follows the switch. Turning it off calls displayItems(null), which
        // hides the count and drops to one column.
        refreshButton.setEnabled(isChecked);
        Preferences.putBoolean("sassets_active", isChecked);
        if (isChecked)
            reload();
        else
            displayItems(null);
    }

    // Sync operation finished
    private void onAssetsLoaded(boolean enableAutoDownload, int localCount,
                                boolean success, List response, String errorString) {

        // The sync callback can arrive after the fragment is detached, and getString and
        // getActivity need an attached fragment.
        if (!isAdded()) {
            return;
        }

        if (success) {
            // Example: localCount 5 and a 3-item response show the deleted message with "2";
            // localCount 3 and 5 items show the available message with "2"; equal counts pass "0".
            if (enableAutoDownload) { // Display toast
                int remoteCount = response.size();
                String message = remoteCount < localCount
                        ? getString(R.string.assets_remote_deleted_message,
                        String.valueOf(localCount - remoteCount))
                        : getString(R.string.assets_available_message,
                        remoteCount == localCount ? "0" : String.valueOf(remoteCount - localCount));
                MediaUiUtils.showToast(getActivity(), message);
            }
            // Shows the items held by SassetIndex, not the raw response list.
            displayItems(SassetIndex.getInstance().getItems());
        } else {
            showError(errorString);
        }
    }

    public static Fragment newInstance() {
        return new VideoAssetsFragment();
    }

    // Play selected video, from the server if it is not downloaded
    private void playRemoteVideo(int itemPosition) {
        Activity activity = getActivity();
        ViewSurfacePlayer mediaPlayer = (ViewSurfacePlayer)
                activity.findViewById(R.id.player_fullscreen);
        if (mediaPlayer != null) {
            TransferRequest transferRequest = (TransferRequest) adapter.getItem(itemPosition);
            if (transferRequest != null) {
                String uri = transferRequest.getUri();
                if (!MediaUtil.isAccessible(getContext(), uri)) {
                    // The file is not locally available, remote loading
                    uri = FeatureFlags.ServerUrls.sassetBaseUrl + transferRequest.getUrl();
                    MediaUiUtils.showToast(activity, "Playing remote video");
                }
                mediaPlayer.loadMedia(uri);
            }
        } else {
            Log2.debug("FragmentSassets", "remotePlayer not found");
        }
    }

    /**
     * The receiver reacts only to asset transfers. It searches the current items for the broadcast
     * id and redraws the first match, so a broadcast for an id not in the list changes nothing.
     */
    private void registerTransferReceiver() {
        if (transferReceiver == null) {
            transferReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (adapter != null) {
                        String type = intent.getStringExtra("feelmatic_transfer_type");
                        if (type.equals("sasset")) {
                            // Find transfer request and notify adapter
                            String transferId =
                                    intent.getStringExtra("item_id");
                            int count = items.size();
                            // A linear scan per broadcast, ending at the first matching id.
                            for (int i = 0; i < count; i++) {
                                TransferRequest transferRequest = (TransferRequest) items.get(i);
                                if (transferId.equals(transferRequest.getId())) {
                                    adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            };
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app with
            // this action reach it.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(transferReceiver,
                    new IntentFilter("broadcast.transfer"));
        }
    }

    // Sync assets with the server and display the result
    private void loadAssets(boolean enableAutoDownload) {
        // The count is taken before the sync, so onAssetsLoaded compares the size before the sync
        // with the size of the response.
        int localCount = SassetIndex.getInstance().size2();
        SyncDelegate.syncServerAssets((success, response, errorString) ->
                onAssetsLoaded(enableAutoDownload, localCount,
                        success, response, errorString));
    }

    // Share selected video (item must be downloaded)
    private void shareVideo(int adapterPosition) {
        // Shares only when the file is on the device; otherwise it returns with no message.
        TransferRequest request = (TransferRequest) adapter.getItem(adapterPosition);
        if (request != null) {
            String uri = request.getUri();
            if (MediaUtil.isAccessible(getContext(), uri)) { // Check file availability
                Log2.debug("FragmentSassets", "shareVideo " + uri);

                // The share text is built from a string resource filled with the app name.
                String createdBy = getResources().getString(R.string.share_video_created_by,
                        getString(R.string.app_name));
                MediaUiUtils.shareVideo(getContext(), uri, createdBy,
                        "https://www.videoclips.example/");
            }
        }
    }

    // Show menu over selected item
    private void showItemMenu(int adapterPosition) {
        // Builds the menu from the item's state. Cancel is always offered. A transferred item gets
        // share if its file exists, or download if not, and then delete. An item with no transfer
        // gets download; an item with a transfer gets stop for state 1, resume for 2, download for
        // 3 only when the file is missing, and download for 4. Any other state leaves only cancel.
        TransferRequest request = (TransferRequest) adapter.getItem(adapterPosition);
        ArrayList<Integer> menuIds = new ArrayList<>();
        if (request != null) { // Populate menu
            // All transfers can be cancelled
            menuIds.add(R.id.action_cancel);

            if (request.isTransferred()) {
                if (MediaUtil.isAccessible(getContext(), request.getUri())) {
                    // Video already on disk
                    menuIds.add(R.id.action_share);
                } else
                    menuIds.add(R.id.action_download);
                menuIds.add(R.id.action_delete);
            } else {
                Transfer transfer = request.getParent();
                if (transfer == null)
                    menuIds.add(R.id.action_download);
                else {
                    switch (transfer.getState()) { // Configure menu items according to state
                        case 1:
                            menuIds.add(R.id.action_stop);
                            break;
                        case 2:
                            menuIds.add(R.id.action_resume);
                            break;
                        case 3:
                            if (!MediaUtil.isAccessible(getContext(), request.getUri()))
                                menuIds.add(R.id.action_download);
                            break;
                        case 4:
                            menuIds.add(R.id.action_download);
                            break;
                    }
                }
            }
            MenuBottomSheetDialog sheet =
                    MenuBottomSheetDialog.newInstanceWithItems(R.menu.menu_sheet_sassets, menuIds);

            // The position travels with the sheet so onActivityResult knows which row the choice
            // applies to.
            sheet.putArgument("item_index", adapterPosition); // To process actions
            // Request code 1221 is the one onActivityResult checks for.
            sheet.show(this, 1221);
            actionSheet = sheet;
        }
    }

    private void showError(String message) {
        ViewUtils.showMessage(recyclerView,
                getString(R.string.message_error_occurred, message), false);
    }

    // Start, stop or resume the transfer corresponding to the item
    private void retryTransfer(int itemPosition) {
        // The tag is set before the check, so if permission has to be asked,
        // onRequestPermissionsResult calls this method again with the same position.
        storagePermissionHelper.setTag(itemPosition);
        if (storagePermissionHelper.checkPermissions()) {
            boolean success;
            // The fallback message is shown whenever no branch below supplies another one and the
            // operation fails.
            String message = getString(R.string.transfer_no_operation);
            TransferRequest transferRequest = (TransferRequest) adapter.getItem(itemPosition);
            if (transferRequest != null) {
                Transfer transfer = transferRequest.getParent();
                // An item with no transfer yet is queued and always counts as a success.
                if (transfer == null) {
                    Transferrer.getInstance().add(transferRequest);
                    success = true;
                } else {
                    // The message in each case is the failure text; it is shown only if the call
                    // returns false.
                    switch (transfer.getState()) {
                        case 4:
                            success = Transferrer.getInstance().restart(transferRequest);
                            message = getString(R.string.transfer_cannot_start);
                            break;
                        case 1:
                            success = Transferrer.getInstance().pause(transferRequest);
                            message = getString(R.string.transfer_cannot_stop);
                            break;
                        case 2:
                            success = Transferrer.getInstance().resume(transferRequest);
                            message = getString(R.string.transfer_cannot_resume);
                            break;
                        // State 3 with the file present is a no-op; with the file gone the
                        // transfer is reset and restarted.
                        case 3:
                            if (MediaUtil.isAccessible(getContext(), transferRequest.getUri())) {
                                success = false; // Nothing to do
                                message = getString(R.string.transfer_no_operation);
                            } else {
                                transfer.reset();
                                success = Transferrer.getInstance().restart(transferRequest);
                                message = getString(R.string.transfer_cannot_start);
                            }
                            break;
                        // States without a case fail with the no-operation message.
                        default:
                            success = false;
                            break;
                    }
                }
            } else
                success = false;

            // On success only this row is redrawn; on failure the message goes to a toast and the
            // log.
            if (success)
                adapter.notifyItemChanged(itemPosition);
            else {
                MediaUiUtils.showToast(getActivity(), message);
                Log2.debug("FragmentSassets", message);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Override BaseListFragment2 ------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    protected void createAdapter() {
        adapter = new SassetAdapter(items, this);
    }

    @Override
    protected retrofit2.Call createRequest(String token) {
        // Returns no request; this list is filled through SyncDelegate in loadAssets instead.
        return null; // No API call
    }

    @Override
    protected Drawable getDividerDrawable() {
        return new ColorDrawable(ContextCompat.getColor(getContext(),
                R.color.color_separator_dark));
    }

    @Override
    protected Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.no_video);
    }

    @Override
    protected String getEmptyMessage() {
        // The empty-list text tells apart a disabled switch from an enabled one with no assets.
        return getString(sassetsSwitch.isChecked() ? R.string.empty_assets_enabled_message :
                R.string.empty_assets_disabled_message);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_sassets;
    }

    @Override
    protected void loadData() {
        // Every load with the switch on syncs with the auto-download flag set, so the count toast
        // is shown.
        if (sassetsSwitch.isChecked())
            loadAssets(true);
        else
            displayItems(null);
    }

    @Override
    protected void displayItems(List baseItems) {
        // Disabled first and enabled again only for a non-empty list. Example: 0 items show count
        // "0", one column and a disabled button; 7 items show "7", two columns and an enabled
        // button.
        downloadButton.setEnabled(false);

        super.displayItems(baseItems);

        if (baseItems != null) {
            // Update UI with the item count
            int count = items.size();
            eventClipsCountView.setText(String.valueOf(count));
            clipsTextContainer.setVisibility(View.VISIBLE);
            gridLayoutManager.setSpanCount(count == 0 ? 1 : 2);

            if (count > 0) // Enable button to start all pending or failed transfers
                downloadButton.setEnabled(true);

            // Redrawn after the base class has filled items, so the count and the rows agree.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            // Deactivate UI: no items
            clipsTextContainer.setVisibility(View.INVISIBLE);
            // With no list the count is hidden and the grid drops to one column.
            gridLayoutManager.setSpanCount(1);
        }
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    // Override Fragment ---------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles only OK results for the menu's request code; "value" holds the id of the chosen
        // menu entry.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1221) {
                Bundle extras = intent.getExtras();
                int adapterPosition = extras.getInt("item_index");
                int clickedButtonId = extras.getInt("value");
                // Resume, stop and download all go to retryTransfer, which picks the operation
                // from the transfer's current state.
                if (clickedButtonId == R.id.action_resume || clickedButtonId == R.id.action_stop ||
                        clickedButtonId == R.id.action_download) {
                    retryTransfer(adapterPosition);
                } else if (clickedButtonId == R.id.action_delete) // Delete the video file
                    deleteAsset(adapterPosition);
                else if (clickedButtonId == R.id.action_share) { // Share video if downloaded
                    shareVideo(adapterPosition);
                }
            }
        }
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem effectItem, int actionId, int adapterPosition) {
        // Clicks on a row that no longer has a position are ignored.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            if (actionId == R.id.button_more) {
                showItemMenu(adapterPosition);
            } else if (actionId == R.id.button_play) { /* Play the video */
                playRemoteVideo(adapterPosition);
            }
        }
    }

    /**
     * Walks every item in SassetIndex, not only the shown rows. Transferred items with their file
     * present are skipped, and those without are queued again. Items with a transfer are reset and
     * queued in state 3 with the file missing, restarted in state 4 and skipped otherwise; items
     * with no transfer are queued. Example: one downloaded, one in state 4 and one new item give a
     * count of 2.
     */
    public void startAllTransfers() {

        int count = 0;
        List<TransferRequest> assets = SassetIndex.getInstance().getItems();

        for (TransferRequest request : assets) {
            if (request.isTransferred()) {
                if (MediaUtil.isAccessible(getContext(), request.getUri())) {
                    continue; // Video file available: nothing to do
                }
                Transferrer.getInstance().add(request);
            } else if (request.hasTransfer()) {
                Transfer transfer = request.getParent();
                if (transfer.getState() == 3 && !MediaUtil.isAccessible(getContext(), request.getUri())) {
                    transfer.reset();
                    Transferrer.getInstance().add(request);
                } else if (transfer.getState() == 4) {
                    Transferrer.getInstance().restart(request);
                } else
                    continue;
            } else {
                Transferrer.getInstance().add(request);
            }
            // Counts only items actually queued or restarted; skipped items reach continue first.
            count++;
        }

        if (count > 0) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        // The toast is shown even when the count is 0.
        MediaUiUtils.showToast(getActivity(),
                getString(R.string.transfer_count_started, count));
    }

    //----------------------------------------------------------------------------------------------
    //-- Fragment lifecycle ------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        // Unregistered and nulled so the next onResume registers a new receiver.
        if (transferReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(transferReceiver);
            transferReceiver = null;
        }

        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }

        // The shared player is released on every pause.
        VideoSurfacePlayer.getInstance().release();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           final @NonNull int[] grantResults) {
        storagePermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
        // If permission is now held, a stored position retries that item and a null tag starts all
        // transfers.
        if (storagePermissionHelper.hasPermissions()) {
            Integer index = (Integer) storagePermissionHelper.getTag();
            if (index != null) // Start transfer requested from item
                retryTransfer(index);
            else
                startAllTransfers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume to match the unregistering in onPause.
        registerTransferReceiver();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        // Find view components
        sassetsSwitch = view.findViewById(R.id.switch_sassets);
        eventClipsCountView = view.findViewById(R.id.event_clips);
        clipsTextContainer = view.findViewById(R.id.container_text_clips);
        downloadButton = view.findViewById(R.id.button_download);
        // The button stays disabled until displayItems sees a non-empty list.
        downloadButton.setEnabled(false);

        // Add item decorations
        RecyclerView.ItemDecoration itemDecoration =
                new GridEdgeSpacingDecoration(0,
                        getResources().getDimensionPixelSize(R.dimen.spacing_xxlarge) * 2);
        recyclerView.addItemDecoration(itemDecoration);

        // Starts with two columns; displayItems adjusts this once data arrives.
        gridLayoutManager = new GridLayoutManager(context,2);
        recyclerView.setLayoutManager(gridLayoutManager);

        itemDecoration = new GridSpacingDecoration(context, R.dimen.spacing_medium, 2);
        recyclerView.addItemDecoration(itemDecoration);

        // Initialize listeners
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag marks a request for all transfers, so a later permission grant runs
                // startAllTransfers.
                storagePermissionHelper.setTag(null);
                if (storagePermissionHelper.checkPermissions())
                    startAllTransfers();
            }
        });
        downloadButton.setEnabled(false);

        storagePermissionHelper = new PermissionHelper(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1304, R.string.permission_storage_rationale);
        storagePermissionHelper.setAskedOnce(true);

        // Initialize UI
        clipsTextContainer.setVisibility(View.INVISIBLE);
        eventClipsCountView.setText(String.valueOf(0));

        // Update switch and run a refresh operation if on state changes
        boolean active = Preferences.getBoolean("sassets_active", false);
        // The saved state is restored before the listener is attached, so restoring it does not
        // fire onSassetsToggled and reload.
        sassetsSwitch.setChecked(active);
        sassetsSwitch.setOnCheckedChangeListener(this::onSassetsToggled);
        // The refresh button follows the restored switch state.
        refreshButton.setEnabled(active);

        MediaUiUtils.setActionBarTitle(getContext(), getString(R.string.asset_settings));
    }
}
