/*
 * Shows one event's clips and contributions in a grid, under a header describing the event.
 * loadData finds the event in FeelmIndex by the "feelm_id" argument and shows its cached
 * transfers, then loadRemoteEvent fetches a fresh copy. For owned events that are not declined,
 * the fresh copy triggers a contribution sync. Every setData call refills the list and, once the
 * event is known, rebinds the header through bindEvent. Per-item actions go through a bottom-sheet
 * menu whose choice returns in onActivityResult and is dispatched to retryTransfer, removeClip or
 * shareItem. The transfer broadcast receiver and the shared video player live between onResume and
 * onPause, and the static ChangeState flags tell other screens what changed.
 */
package app.archive;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityCamera;
import com.weldavia.activity.ActivityEditor;
import com.weldavia.activity.ActivityEvent;
import com.weldavia.archive.Clip;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Info;
import com.weldavia.archive.project.Project;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.services.ApiServices;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.service.SyncDelegate;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.weldavia.ui.ViewSurfacePlayer;
import com.weldavia.util.GlideUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.ui.adapter.ClipAdapter;
import api.ApiCallback;
import app.audio.ChangeState;
import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.audio.VideoSurfacePlayer;
import base.BaseListFragment;
import callbacks.ContactCallback;
import app.recycler2.ChipSelection;
import app.device.PermissionHelper;
import app.dialog.MenuBottomSheetDialog;
import app.index.FeelmIndex;
import app.index.ProjectIndex;
import app.index.UserIndex;
import app.log.Log2;
import app.media.MediaUtil;
import app.recycler.GridEdgeSpacingDecoration;
import app.recycler.GridSpacingDecoration;
import app.util2.BundleUtils;
import app.util2.MediaUiUtils;
import app.util2.ScheduleViewUtils;
import app.util2.TransferUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The inherited items list, adapter, recyclerView and addButton are used throughout. adapter is
 * always cast to ClipAdapter for selection mode, so createAdapter must keep producing one.
 */
public class FragmentClips extends BaseListFragment<TransferRequest>
{
    private static final String TAG = "FragmentClips";
    /**
     * Request code handed to PermissionHelper; the permission result comes back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1304;
    /**
     * Request code for the per-item bottom sheet; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_ITEM_MENU = 1221;

    private Button inviteAcceptButton;
    private Button inviteRefuseButton;
    private Button selectButton;
    private Button cancelButton;
    private Button selectAllButton;
    private Button cameraButton;
    private Button editButton;
    private View teamContainer;
    /**
     * The event being shown. It is null until loadData finds it in the index or the remote load
     * stores it. bindEvent runs only once it is set, so the invite buttons and the toolbar edit
     * action, which use it unchecked, can appear only after it exists.
     */
    private Feelm event;
    /**
     * Held only so onPause can dismiss a sheet that is still open.
     */
    private DialogFragment bottomSheet;
    /**
     * Its tag records which operation waits for the storage permission: an Integer row position
     * for retryTransfer, or null for openEditor.
     */
    private PermissionHelper permissionHelper;
    private View eventContainer;
    private View buttonsContainer;

    private TextView clipsCountText;
    private TextView timeText;
    private TextView organizerText;
    private TextView collaboratorCountText;
    private ChipGroup collaboratorsGroup;
    private TextView eventStatusText;
    private TextView teamText;
    private TextView eventDescriptionText;
    private View categoryContainer;
    private TextView categoryText;
    private ProgressBar progressBar;
    private View pendingInviteContainer;
    private GridLayoutManager layoutManager;
    /**
     * Null whenever it is not registered. onPause resets it so the next onResume registers a new
     * one.
     */
    private BroadcastReceiver transferReceiver;

    /**
     * The arguments are expected to carry the event id as a string under "feelm_id". loadData and
     * loadRemoteEvent both read it from there.
     */
    public static Fragment newInstance(Bundle arguments)
    {
        Fragment fragment = new FragmentClips();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        final Activity activity = requireActivity();
        NestedScrollView scrollView = view.findViewById(R.id.scroll_view);

        clipsCountText = view.findViewById(R.id.event_clips);
        timeText = view.findViewById(R.id.event_time);
        organizerText = view.findViewById(R.id.event_organizer);
        collaboratorCountText = view.findViewById(R.id.event_collaborator_count);
        collaboratorsGroup = view.findViewById(R.id.event_collaborators);
        eventStatusText = view.findViewById(R.id.event_status);
        eventDescriptionText = view.findViewById(R.id.event_description);
        categoryContainer = view.findViewById(R.id.container_category);
        categoryText = view.findViewById(R.id.event_category);
        teamContainer = view.findViewById(R.id.container_team);
        teamText = view.findViewById(R.id.event_team);
        eventContainer = view.findViewById(R.id.event_container);
        buttonsContainer = view.findViewById(R.id.container_buttons);
        progressBar = view.findViewById(R.id.event_progress);

        pendingInviteContainer = view.findViewById(R.id.container_pending_invite);
        inviteAcceptButton = pendingInviteContainer.findViewById(R.id.button_invite_accept);
        inviteRefuseButton = pendingInviteContainer.findViewById(R.id.button_invite_refuse);

        selectButton = view.findViewById(R.id.button_select);
        cancelButton = view.findViewById(R.id.button_cancel);
        editButton = view.findViewById(R.id.button_edit);
        cameraButton = view.findViewById(R.id.button_camera);
        selectAllButton = view.findViewById(R.id.button_select_all);

        // Adds edge padding to the grid, sized from the toolbar height and twice the extra-large
        // spacing.
        recyclerView.addItemDecoration(
            new GridEdgeSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.default_toolbar_height),
                getResources().getDimensionPixelSize(R.dimen.spacing_xxlarge) * 2
            )
        );

        // Starts with a single span. updateClipsView switches to two columns once there are items,
        // so an empty-state row fills the width.
        layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        // The last argument, 2, matches the two-column grid used when items exist.
        recyclerView.addItemDecoration(
            new GridSpacingDecoration(activity, R.dimen.spacing_medium, 2)
        );

        // Keeps the selection buttons positioned just below the event header while it scrolls, and
        // lets them reach the top once it has scrolled away.
        scrollView.setOnScrollChangeListener(
            new NestedScrollView.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    updateButtonsMargin(scrollY);
                }
            }
        );

        // Each invite handler disables the opposite button, so only one answer is sent while the
        // request runs. The error path re-enables both.
        inviteAcceptButton.setOnClickListener(this::onAcceptInviteClick);
        inviteRefuseButton.setOnClickListener(this::onRefuseInviteClick);
        // The lambdas capture the activity so the handlers can invalidate its options menu after
        // changing selection mode.
        selectButton.setOnClickListener((View v) -> onSelectClick(activity, v));
        cancelButton.setOnClickListener((View v) -> onCancelSelectClick(activity, v));
        selectAllButton.setOnClickListener((View v) -> onSelectAllClick(activity, v));
        // Stays disabled until updateSelectAllState sees at least one selected transfer.
        editButton.setEnabled(false);
        editButton.setOnClickListener(this::onEditClick);
        cameraButton.setOnClickListener(this::onCameraClick);

        // Write access to storage is checked before opening the editor and before any transfer
        // retry.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionHelper =
            new PermissionHelper(
                this, permissions, REQUEST_STORAGE_PERMISSIONS,
                R.string.permission_storage_rationale
            );
        permissionHelper.setAskedOnce(true);

        // The header, camera and edit buttons stay hidden until bindEvent has an event. The camera
        // is shown there only for ongoing events the user has joined.
        eventContainer.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        // Shows 0 until setData receives a list. Adding stays off until bindEvent finds an owned
        // event that has opened.
        clipsCountText.setText(String.valueOf(0));
        addButton.setEnabled(false);
    }

    private void onAcceptInviteClick(View view)
    {
        inviteRefuseButton.setEnabled(false);
        respondToInvite(true);
    }

    private void onRefuseInviteClick(View view)
    {
        inviteAcceptButton.setEnabled(false);
        respondToInvite(false);
    }

    /**
     * Enters selection mode. It differs from onSelectAllClick only in the last two flags passed to
     * setSelectionMode.
     */
    private void onSelectClick(Activity activity, View view)
    {
        selectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);

        ((ClipAdapter) adapter).setSelectionMode(
            requireContext(), true, true, false
        );
        // Makes onPrepareOptionsMenu run again, so the options item is disabled while the adapter
        // is in selection mode.
        activity.invalidateOptionsMenu();
        updateSelectAllState();
    }

    /**
     * Leaving selection mode also refreshes the edit button, which normally ends up disabled with
     * nothing selected.
     */
    private void onCancelSelectClick(Activity activity, View view)
    {
        exitSelectionMode();
        activity.invalidateOptionsMenu();
        updateSelectAllState();
    }

    private void onSelectAllClick(Activity activity, View view)
    {
        selectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);

        ((ClipAdapter) adapter).setSelectionMode(
            requireContext(), true, false, true
        );
        activity.invalidateOptionsMenu();
        updateSelectAllState();
    }

    private void onEditClick(View view)
    {
        openEditor();
    }

    private void onCameraClick(View view)
    {
        openCamera();
    }

    /**
     * Callback from the contribution sync. The isAdded guard drops results that arrive after the
     * fragment has been detached. On success the whole list is refilled from the event, whether or
     * not anything new arrived. The toast appears only when displayResult is true, as from
     * refreshOnResume.
     */
    private void onContributionsLoaded(boolean displayResult, boolean success, List<Contribution> contributions, String message)
    {
        if (!isAdded())
        {
            return;
        }

        String text;

        if (success)
        {
            // For example, 3 contributions produce contributions_available_message formatted with
            // 3, and 0 produces empty_contributions_message.
            int count = contributions.size();

            if (displayResult)
            {
                if (count == 0)
                {
                    text = getString(R.string.empty_contributions_message);
                }
                else
                {
                    text = getString(
                        R.string.contributions_available_message,
                        count
                    );
                }

                MediaUiUtils.showToast(requireActivity(), text);
            }
            setData(event.getTransfers());

            // Setting clipsChanged marks the data as changed; consumeDataChanged reads the flag
            // and clears it.
            if (count > 0)
            {
                ChangeState.clipsChanged = true;
            }
        }
        else
        {
            showError(message);
        }
    }

    /**
     * Fetches the event from the server even when a cached copy was found. The id must be decimal
     * digits, since Long.parseLong throws NumberFormatException otherwise.
     */
    private void loadRemoteEvent()
    {
        String id = BundleUtils.getString("feelm_id", getArguments());

        if (id != null)
        {
            Log2.debug(TAG, "loadRemoteFeelm " + id);

            ApiServices.getApiService().loadFeelm(Long.parseLong(id)).enqueue(
                new ContactCallback()
                {
                    @Override
                    public void onError(String message)
                    {
                        if (isAdded())
                        {
                           showMessage("Failed retrieving event " + message);

                           if (event == null)
                           {

                           }
                        }
                    }

                    @Override
                    public void onSuccess(Object object)
                    {
                        onScheduleLoaded((Schedule) object);
                    }

                    // Stores the schedule in the index, then reads the event back by the same
                    // string id, so the field holds the index's instance rather than the raw
                    // response.
                    public void onScheduleLoaded(Schedule schedule)
                    {
                        if (event == null)
                        {
                            ChangeState.eventsChanged = true;
                        }
                        FeelmIndex.getInstance().addSchedule(schedule);
                        event = (Feelm) FeelmIndex.getInstance().findById(id);
                        ChangeState.eventsChanged = true;

                        // The index is updated even when the fragment is detached. Only the UI
                        // work and the sync below need it to be attached.
                        if (isAdded())
                        {
                            setData(event.getTransfers());

                            // Only the owner syncs contributions, and never for a declined event.
                            // false keeps this automatic sync from showing a toast.
                            if (!event.isDeclined() && event.isOwnedByMe())
                            {
                                reloadContributions(false);
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Restores the buttons and passes selection mode false. This is also the state updateClipsView
     * applies after each rebind.
     */
    private void exitSelectionMode()
    {
        cancelButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);

        ((ClipAdapter) adapter).setSelectionMode(
            requireContext(), false, true, false
        );
    }

    /**
     * Needs a full-screen player in the hosting activity and only logs when there is none. A local
     * URI is used when it is accessible. Otherwise only a Contribution can fall back to the server
     * path, built as fileBaseUrl plus its URL, with a toast. A Clip whose local file is missing
     * plays nothing.
     */
    private void playItem(int position)
    {
        Activity activity = requireActivity();
        ViewSurfacePlayer player = activity.findViewById(R.id.player_fullscreen);

        if (player != null)
        {
            TransferRequest request = adapter.getItem(position);

            if (request != null)
            {
                boolean remote = false;
                String uri = request.getUri();

                if (!MediaUtil.isAccessible(requireContext(), uri))
                {
                    uri = null;
                }

                if (uri == null)
                {
                    if (request instanceof Contribution)
                    {
                        Contribution contribution = (Contribution) request;

                        remote = true;
                        uri = FeatureFlags.ServerUrls.fileBaseUrl + contribution.getUrl();
                    }
                }
                if (uri != null)
                {
                    if (remote)
                    {
                        MediaUiUtils.showToast(activity, "Previewing remote media");
                    }
                    player.loadMedia(uri);
                }
            }
        }
        else
        {
            Log2.debug(TAG, "remotePlayer not found");
        }
    }

    /**
     * Listens for local "broadcast.transfer" intents. Only clip and contribution transfers matter
     * here. The row whose id equals "item_id" is redrawn and the selection buttons are
     * re-evaluated. The search is linear and stops at the first match.
     */
    private void registerTransferReceiver()
    {
        if (transferReceiver == null)
        {
            transferReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (adapter != null)
                    {
                        String transferType = intent.getStringExtra("feelmatic_transfer_type");
                        if (transferType.equals("clip") || transferType.equals("contribution"))
                        {
                            String itemId = intent.getStringExtra("item_id");
                            int count = items.size();

                            for (int i = 0; i < count; i++)
                            {
                                if (itemId.equals(items.get(i).getId()))
                                {
                                    adapter.notifyItemChanged(i);
                                    updateSelectionButtons();
                                    return;
                                }
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(requireContext());
            bm.registerReceiver(transferReceiver, new IntentFilter("broadcast.transfer"));
        }
    }

    /**
     * displayResult is final so the lambda can capture it. The raw list from SyncDelegate is
     * handed on as a list of contributions.
     */
    private void reloadContributions(final boolean displayResult)
    {
        Log2.debug(TAG, "reloadContributions");
        SyncDelegate.syncNewContributions(
            event, (boolean success, List list, String message) ->
            {
                onContributionsLoaded(displayResult, success, list, message);
            }
        );
    }

    /**
     * Shares only media that is accessible locally. Without an event, the title is the "created
     * by" text and the link is the bare site address. With an event, the title becomes the event
     * title and the "created by" text is moved in front of the link, followed by a newline.
     */
    private void shareItem(int position)
    {
        TransferRequest request = adapter.getItem(position);
        if (request != null)
        {
            String uri = request.getUri();
            if (MediaUtil.isAccessible(requireContext(), uri))
            {
                Log2.debug(TAG, "shareVideo " + uri);
                String title = getString(R.string.share_video_created_by, getString(R.string.app_name));
                String link = "https://www.clipshare.example/";
                if (event != null)
                {
                    link = title.concat(" \n").concat("https://www.clipshare.example/");
                    title = event.getTitle();
                }

                MediaUiUtils.shareVideo(requireContext(), uri, title, link);
            }
        }
    }

    /**
     * Builds the action ids allowed for this row, and the menu sheet shows only those. Cancel is
     * always offered. Delete is offered only for a Clip with no transfer and only while
     * crashReportingEnabled is false. Share needs local media, and otherwise a Contribution gets
     * download.
     */
    private void showItemMenu(int position)
    {
        TransferRequest request = adapter.getItem(position);
        ArrayList<Integer> itemIds = new ArrayList<>();

        if (request != null)
        {
            itemIds.add(R.id.action_cancel);

            if (request instanceof Clip)
            {
                if (!request.hasTransfer() && !FeatureFlags.crashReportingEnabled)
                {
                    itemIds.add(R.id.action_delete);
                }
            }
            if (MediaUtil.isAccessible(requireContext(), request.getUri()))
            {
                itemIds.add(R.id.action_share);
            }
            else if (request instanceof Contribution)
            {
                itemIds.add(R.id.action_download);
            }

            // For items not yet transferred: without a parent transfer, contributions get download
            // and other items get upload when canUpload allows it. With a parent, the action
            // depends on its state. States 0 and 1 offer stop, 2 offers resume, 3 adds nothing,
            // and 4 offers download or upload again.
            if (!request.isTransferred())
            {
                Transfer transfer = request.getParent();

                if (transfer == null)
                {
                    if (request instanceof Contribution)
                    {
                        itemIds.add(R.id.action_download);
                    }
                    else
                    {
                        if (canUpload(request))
                        {
                            itemIds.add(R.id.action_upload);
                        }
                    }
                }
                else
                {
                    switch (transfer.getState())
                    {
                        case 0:
                        case 1:
                        {
                            itemIds.add(R.id.action_stop);
                        }
                        break;
                        case 2:
                        {
                            itemIds.add(R.id.action_resume);
                        }
                        break;
                        case 3:
                        {
                        }
                        break;
                        case 4:
                        {
                            if (request instanceof Contribution)
                            {
                                itemIds.add(R.id.action_download);
                            }
                            else if (canUpload(request))
                            {
                                itemIds.add(R.id.action_upload);
                            }
                        }
                        break;
                    }
                }
            }

            // The row position goes along as "item_index" and comes back in onActivityResult's
            // extras together with the chosen "value".
            MenuBottomSheetDialog dialog =
                MenuBottomSheetDialog.newInstanceWithItems(
                    R.menu.menu_sheet_clips, itemIds
                );
            dialog.putArgument("item_index", position);
            dialog.show(this, REQUEST_ITEM_MENU);
            bottomSheet = dialog;
        }
    }

    /**
     * Errors anchor on the list, while showMessage uses the fragment's root view.
     */
    private void showError(String message)
    {
        ViewUtils.showMessage(
            recyclerView, getString(R.string.message_error_occurred, message), false
        );
    }

    private void showMessage(String message)
    {
        ViewUtils.showMessage(getView(), message, false);
    }

    /**
     * The position is stored before the permission check so that, if permission is requested,
     * onRequestPermissionsResult can retry the same row. It is cleared once permission is already
     * held. The menu's resume, stop, upload and download all land here, and the operation is
     * chosen by the transfer's state, not by the item that was picked.
     */
    private void retryTransfer(int position)
    {
        permissionHelper.setTag(position);
        if (permissionHelper.checkPermissions())
        {
            permissionHelper.setTag(null);
            TransferRequest request = adapter.getItem(position);
            String errorText = getString(R.string.transfer_no_operation);
            boolean success = false;

            if (request != null)
            {
                Transfer transfer = request.getParent();

                // With no parent transfer the request is queued, and this always counts as
                // success.
                if (transfer == null)
                {
                    Transferrer.getInstance().add(request);
                    success = true;
                }
                else
                {
                    switch (transfer.getState())
                    {
                        case 2:
                        {
                            success = Transferrer.getInstance().resume(request);
                            errorText = getString(R.string.transfer_cannot_resume);
                        }
                        break;
                        // In state 3 the transfer is reset and restarted only when the local file
                        // is not accessible. With an accessible file success stays false, so
                        // transfer_no_operation is shown.
                        case 3:
                        {
                            if (!MediaUtil.isAccessible(requireContext(), request.getUri()))
                            {
                                transfer.reset();
                                success = Transferrer.getInstance().restart(request);
                                errorText = getString(R.string.transfer_cannot_start);
                            }
                        }
                        break;
                        case 0:
                        case 1:
                        {
                            success = Transferrer.getInstance().pause(request);
                            errorText = getString(R.string.transfer_cannot_stop);
                        }
                        break;
                        case 4:
                        {
                            success = Transferrer.getInstance().restart(request);
                            errorText = getString(R.string.transfer_cannot_start);
                        }
                        break;
                        default:
                        {
                        }
                    }
                }
            }

            // Each branch sets errorText for its own operation, and the text is shown only on
            // failure. A state outside 0 to 4 keeps the default text.
            if (success)
            {
                adapter.notifyItemChanged(position);
            }
            else
            {
                MediaUiUtils.showToast(requireActivity(), errorText);
                Log2.debug(TAG, errorText);
            }
        }
    }

    /**
     * Despite the name, this drives the edit button. It is enabled when the adapter reports at
     * least one selected transfer.
     */
    private void updateSelectAllState()
    {
        boolean enabled;

        if (adapter instanceof ClipAdapter)
        {
            enabled = ((ClipAdapter) adapter).getSelectedTransfers().size() > 0;
        }
        else
        {
            enabled = false;
        }
        editButton.setEnabled(enabled);
    }

    /**
     * Runs only with the selection feature enabled and outside selection mode, which is when the
     * cancel button is hidden. Select and select-all appear when any item has a non-null URI.
     */
    private void updateSelectionButtons()
    {
        if (FeatureFlags.TimingFlags.selectionEnabled)
        {
            if (cancelButton.getVisibility() == View.GONE)
            {
                boolean remotes = false;

                if (items != null)
                {
                    for (TransferRequest item : items)
                    {
                        if (item.getUri() != null)
                        {
                            remotes = true;
                            break;
                        }
                    }
                }
                selectButton.setVisibility(remotes ? View.VISIBLE : View.GONE);
                selectAllButton.setVisibility(remotes ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The top margin is the header's bottom edge minus the scroll offset, floored at zero. With a
     * bottom of 600 px, scrollY 250 gives 350, and scrollY 700 gives 0.
     */
    private void updateButtonsMargin(int offset)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttonsContainer.getLayoutParams();
        int margin = eventContainer.getBottom() - offset;
        params.topMargin = margin < 0 ? 0 : margin;
        buttonsContainer.setLayoutParams(params);
    }

    /**
     * A declined event is only added back to the local index before the screen closes. Otherwise
     * the server archive call runs first. On success the event is indexed even if the fragment has
     * detached, and the activity finishes only while it is attached.
     */
    private void archiveEvent()
    {
        if (event != null)
        {
            if (event.isDeclined())
            {
                FeelmIndex.getInstance().addFeelm(event);
                ChangeState.eventsChanged = true;
                
                requireActivity().finish();
            }
            else
            {
                showProgress();
                ApiServices.getApiService().archiveFeelm(
                    event.getNumericId()
                ).enqueue(
                    new ApiCallback()
                    {
                        @Override
                        public void onError(String message)
                        {
                            if (isAdded())
                            {
                                hideProgress();
                                showMessage(getString(R.string.message_error_occurred, message));
                            }
                        }

                        @Override
                        public void onSuccess(String message)
                        {
                            FeelmIndex.getInstance().addFeelm(event);
                            if (isAdded())
                            {
                                hideProgress();
                                ChangeState.eventsChanged = true;
                                requireActivity().finish();
                            }
                        }
                    }
                );
            }
        }
    }

    /**
     * With no items: one span, and the buttons row INVISIBLE rather than GONE, so its space in the
     * layout is kept. The edit button needs items and the selection flag. Any selection is reset,
     * and updateSelectionButtons may then show the select buttons again.
     */
    private void updateClipsView()
    {
        int count = items.size();
        layoutManager.setSpanCount(count == 0 ? 1 : 2);

        buttonsContainer.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);

        boolean visible = count > 0 ? FeatureFlags.TimingFlags.selectionEnabled : false;
        editButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        recyclerView.setVisibility(View.VISIBLE);
        selectButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        if (adapter != null)
        {
            ((ClipAdapter) adapter).setSelectionMode(
                requireContext(), false, true, false
            );
            requireActivity().invalidateOptionsMenu();
        }
        updateSelectionButtons();
    }

    /**
     * Rebuilds the whole header from the event. It runs on every setData once the event is known,
     * and through updateClipsView it also resets the selection mode.
     */
    private void bindEvent()
    {
        cameraButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        
        Activity activity = requireActivity();
        eventContainer.setVisibility(View.VISIBLE);
        MediaUiUtils.setActionBarTitle(activity, event.getTitle());

        organizerText.setText(event.getOwnerName());
        collaboratorCountText.setText(ScheduleViewUtils.participantCountText(event));
        
        if (event.getDescription() != null)
        {
            eventDescriptionText.setText(event.getDescription());
            eventDescriptionText.setVisibility(View.VISIBLE);
        }
        else
        {
            eventDescriptionText.setVisibility(View.GONE);
        }

        if (event.getTeam() != null)
        {
            teamText.setText(event.getTeam().getName());
        }
        else
        {
            teamContainer.setVisibility(View.GONE);
        }

        if (event.getCategory() != null)
        {
            Category category = ConfigManager.getInstance().findCategory(event.getCategory());
            if (category != null)
            {
                categoryText.setText(category.name);
            }
            else
            {
                categoryContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            categoryContainer.setVisibility(View.GONE);
        }

        timeText.setText(
            DateUtils.formatDateRange(
                activity, event.getTimeOpen(), event.getTimeClose(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH
            )
        );

        // Times are in milliseconds and the progress bar counts seconds. A duration of 3,600,000
        // ms gives a maximum of 3600.
        int totalSeconds = (int) (event.getDuration() / 1000);
        progressBar.setMax(totalSeconds);

        // Seconds since the event opened. The sign decides the status: an event opened 900 s ago
        // with a 3600 s duration is ongoing at progress 900. Before opening the value is negative,
        // so it becomes 0 with the pending text and no tint, and adding stays disabled.
        int elapsedSeconds = (int) ((System.currentTimeMillis() - event.getTimeOpen()) / 1000);
        int resourceId = 0;
        int colorId = 0;
        boolean isActive = false, isOngoing = false;

        if (elapsedSeconds < 0)
        {
            resourceId = R.string.event_text_pending;
            elapsedSeconds = 0;
        }
        else
        {
            isActive = true;

            if (elapsedSeconds > totalSeconds)
            {
                resourceId = R.string.text_event_closed;
                colorId = R.color.color_accent;
            }
            else
            {
                resourceId = R.string.text_event_on_going;
                isOngoing = true;
                colorId = R.color.color_lightish_green;
            }
        }

        // A declined event always reads as archived but keeps the tint computed above. Only
        // ongoing events the user has joined get the camera and the short editing label.
        if (event.isDeclined())
        {
            resourceId = R.string.text_event_archived;
        }
        else if (isOngoing && event.isJoined())
        {
            editButton.setText(R.string.text_start_editing_short);
            cameraButton.setVisibility(View.VISIBLE);
        }
        eventStatusText.setText(getString(resourceId).toUpperCase());
        // the progress bar clamps a closed event's elapsed time to its maximum
        progressBar.setProgress(elapsedSeconds);

        if (colorId != 0)
        {
            ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(activity, colorId));
            progressBar.setProgressTintList(color);
            eventStatusText.setTextColor(color);
        }
        
        // Chips are cleared first so repeated binds do not pile up. A participant without a user
        // is shown as the current user. Status 1, which respondToInvite sets on accept, is green,
        // status 2, set on refusal, is accent, and anything else is grey.
        collaboratorsGroup.removeAllViews();
        List<Participant> participants = event.getParticipants();

        if (participants != null)
        {
            for (Participant participant : participants)
            {
                Contact contact = participant.getUser();
                if (contact == null)
                {
                    contact = UserIndex.getInstance().getCurrentUser();
                }

                Chip chip = new Chip(activity, null, R.attr.ChipStyleDark);
                chip.setChipBackgroundColorResource(
                    participant.getStatus() == 1 ?
                        R.color.color_lightish_green :
                        participant.getStatus() == 2 ?
                            R.color.color_accent :
                            R.color.color_cool_grey
                );

                chip.setText(contact.getName());
                GlideUtils.loadImage(FeatureFlags.ServerUrls.pictureBaseUrl, contact.getPicture(), chip);
                collaboratorsGroup.addView(chip);
            }
        }

        // A pending invite blinks the accept/refuse panel and leaves the clip list alone. Owners
        // and accepted participants get the list view. Anyone else gets neither, though the add
        // button rule below still applies.
        if (event.isPending())
        {
            Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.blink);
            pendingInviteContainer.setVisibility(View.VISIBLE);
            pendingInviteContainer.startAnimation(animation);
        }
        else if (event.isOwnedByMe() || event.isAccepted())
        {
            updateClipsView();
        }
        addButton.setEnabled(event.isOwnedByMe() && isActive);

        activity.invalidateOptionsMenu();
   }

    /**
     * Upload needs a known event that allows actions and a local file that is accessible.
     */
    private boolean canUpload(TransferRequest object)
    {
        boolean show;

        if (event == null)
        {
            show = false;
        }
        else
        {
            show = event.canShowActions() ? MediaUtil.isAccessible(
                requireContext(), object.getUri()
            ) : false;
        }
        return show;
    }

    /**
     * The adapter shares the fragment's items list and reports row actions back through
     * onItemAction.
     */
    @Override
    protected void createAdapter()
    {
        ClipAdapter adapter = new ClipAdapter(items, this);
        adapter.setFeelm(event);
        this.adapter = adapter;
    }

    /**
     * Shows the cached event at once, sorted by time, when the index has it. If nothing is cached,
     * the list stays untouched until loadRemoteEvent returns.
     */
    @Override
    protected void loadData()
    {
        String id = BundleUtils.getString("feelm_id", getArguments());

        if (id != null)
        {
            event = (Feelm) FeelmIndex.getInstance().findById(id);

            if (event != null)
            {
                List<TransferRequest> transfers = event.getTransfers();
                TransferUtils.sortByTime(transfers);

                setData(transfers);
            }
            loadRemoteEvent();
        }
    }

    /**
     * A null list leaves the count label as it was. After the base class updates the list, the
     * header is rebound only when the fragment is attached and the event is known.
     */
    @Override
    protected void setData(List<TransferRequest> items)
    {
        if (items != null)
        {
            clipsCountText.setText(String.valueOf(items.size()));
        }
        super.setData(items);

        if (isAdded() && event != null)
        {
            bindEvent();
        }
    }

    /**
     * A closed event gets the no-time camera image. Open, pending or unknown events get the
     * no-video image.
     */
    @Override
    protected Drawable getEmptyDrawable()
    {
        int resourceId;

        if (event != null && event.isClosed())
        {
            resourceId = R.drawable.camera_no_time;
        }
        else
        {
            resourceId = R.drawable.no_video;
        }

        return ContextCompat.getDrawable(requireContext(), resourceId);
    }

    @Override
    protected String getEmptyText()
    {
        int resourceId;

        if (event != null && event.isClosed())
        {
            resourceId = R.string.event_text_is_closed;
        }
        else
        {
            resourceId = R.string.empty_video_message;
        }

        return getString(resourceId);
    }

    @Override
    protected Drawable getDividerDrawable()
    {
        return new ColorDrawable(
            ContextCompat.getColor(
                requireContext(), R.color.color_separator_dark
            )
        );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_clips;
    }

    /**
     * Syncs only after the event has opened, and passes true so the user sees a toast with the
     * result.
     */
    @Override
    protected void refreshOnResume()
    {
        if (event != null)
        {
            if (System.currentTimeMillis() > event.getTimeOpen())
            {
                reloadContributions(true);
            }
        }
    }

    /**
     * Reads and clears the shared flag, so a given change is reported only once.
     */
    @Override
    protected boolean consumeDataChanged()
    {
        if (ChangeState.clipsChanged)
        {
            ChangeState.clipsChanged = false;
            return true;
        }
        return false;
    }

    /**
     * target is the row position. The counter action switches only the buttons into the selection
     * state and refreshes the edit button, without calling setSelectionMode.
     */
    @Override
    public void onItemAction(ChipSelection.EffectItem clip, int actionId, int target)
    {
        if (actionId == R.id.button_more)
        {
            showItemMenu(target);
        }
        else if (actionId == R.id.button_play)
        {
            playItem(target);
        }
        else if (actionId == R.id.text_counter)
        {
            selectButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            updateSelectAllState();
        }
    }

    /**
     * Results other than RESULT_OK are ignored, and only the item menu's result is handled. The
     * event editor is started from the activity, so its result goes to the activity rather than
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent data)
    {
        super.onActivityResult(requestCode, returnCode, data);

        super.onActivityResult(requestCode, returnCode, data);
        if (returnCode != Activity.RESULT_OK)
        {
            return;
        }

        if (requestCode == REQUEST_ITEM_MENU)
        {
            Bundle bundle = data.getExtras();
            int position = bundle.getInt("item_index");
            int actionId = bundle.getInt("value");

            switch (actionId)
            {
                case R.id.action_resume:
                case R.id.action_stop:
                case R.id.action_upload:
                case R.id.action_download:
                {
                    retryTransfer(position);
                }
                break;
                case R.id.action_delete:
                {
                    removeClip(position);
                }
                break;
                case R.id.action_share:
                {
                    shareItem(position);
                }
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_clips, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The owner of an event that is not closed gets the edit item. Otherwise, with the
     * crash-reporting flag off and no iframe, the options item is shown but disabled during
     * selection mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        if (event != null)
        {
            if (event.isOwnedByMe() && !event.isClosed())
            {
                MenuItem menuItem = menu.findItem(R.id.action_edit);
                if (menuItem != null)
                {
                    menuItem.setVisible(true);
                }
            }
            else if (!FeatureFlags.crashReportingEnabled && !event.hasIframe())
            {
                MenuItem menuItem = menu.findItem(R.id.action_options);
                if (menuItem != null)
                {
                    menuItem.setVisible(true);

                    if (adapter instanceof ClipAdapter)
                    {
                        menuItem.setEnabled(!((ClipAdapter) adapter).isSelectionMode());
                    }
                    else
                    {
                        menuItem.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * The toolbar's delete archives the whole event, unlike the menu sheet's delete, which removes
     * one clip through onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit:
            {
                openEventEditor();
            }
            return true;
            case R.id.action_delete:
            {
                archiveEvent();
            }
            return true;
            default:
            {
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the receiver and clears it so onResume registers a fresh one. A leftover sheet
     * is dismissed, and the shared player singleton is released while the screen is hidden.
     */
    @Override
    public void onPause()
    {
        Log2.debug(TAG, "onPause");

        if (transferReceiver != null)
        {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(requireContext());
            bm.unregisterReceiver(transferReceiver);
            transferReceiver = null;
        }

        if (bottomSheet != null)
        {
            bottomSheet.dismiss();
            bottomSheet = null;
        }
        VideoSurfacePlayer.getInstance().release();

        super.onPause();
    }

    /**
     * Resumes whichever operation waited for the permission: a stored position retries that
     * transfer, and a null tag opens the editor.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
        if (permissionHelper.hasPermissions())
        {
            Integer position = (Integer) permissionHelper.getTag();
            if (position != null)
            {
                retryTransfer(position);
            }
            else
            {
                openEditor();
            }
        }
    }

    /**
     * The margin reset is posted so it runs after layout, when the header's bottom edge has been
     * measured.
     */
    @Override
    public void onResume()
    {
        Log2.debug(TAG, "onResume " + eventContainer.getHeight());
        super.onResume();
        registerTransferReceiver();

        getView().post(this::resetButtonsMargin);
    }

    /**
     * Only clips can be removed, and the transfer is paused before removal. Removing the last clip
     * of an iframe event rebinds the now-empty list. For other events the whole event is archived,
     * which closes the screen. Otherwise the row is removed in place and the grid layout
     * refreshed.
     */
    private void removeClip(int position)
    {
        TransferRequest request = adapter.getItem(position);
        if (request != null && request instanceof Clip)
        {
            Transferrer.getInstance().pause(request);

            items.remove(request);
            if (items.size() == 0)
            {
                if (event.hasIframe())
                {
                    event.removeClip((Clip) request);
                    setData(event.getTransfers());
                }
                else
                {
                    archiveEvent();
                }
            }
            else
            {
                event.removeClip((Clip) request);
                adapter.notifyItemRemoved(position);
                updateClipsView();
            }
        }
    }

    /**
     * Sends the answer as 1 for accept and 0 for refuse, then mirrors it locally as status 1 or 2.
     * Accepting saves the event and rebinds the screen. Refusing adds the event to the index and
     * closes the activity. Both paths set the shared flags so other screens reload.
     */
    private void respondToInvite(boolean acceptInvite)
    {
        final Participant participant = event.findMyParticipant();
        if (participant != null)
        {
            final long participantId = participant.getId();

            showProgress();
            ApiServices.getApiService().acceptInvite(
                event.getNumericId(), participantId,
                acceptInvite ? 1 : 0
            ).enqueue(
                new ApiCallback()
                {
                    @Override
                    public void onError(String message)
                    {
                        if (isAdded())
                        {
                            hideProgress();
                            inviteRefuseButton.setEnabled(true);
                            inviteAcceptButton.setEnabled(true);
                            showMessage(getString(R.string.message_error_occurred, message));
                        }
                    }

                    @Override
                    public void onSuccess(String message)
                    {
                        participant.setStatus(acceptInvite ? 1 : 2);
                        if (acceptInvite)
                        {
                            participant.setStatus(1);
                            event.save();
                        }
                        else
                        {
                            FeelmIndex.getInstance().addFeelm(event);
                        }
                        ChangeState.eventsChanged = true;
                        ChangeState.invitesChanged = true;
                        if (isAdded())
                        {
                            hideProgress();
                            if (acceptInvite)
                            {
                                pendingInviteContainer.clearAnimation();
                                pendingInviteContainer.setVisibility(View.GONE);
                                bindEvent();
                                setData(event.getTransfers());
                            }
                            else
                            {
                                requireActivity().finish();
                            }
                        }
                    }
                }
            );
        }
        else
        {
            showMessage(getString(R.string.error_invite_not_found));
        }
    }

    /**
     * Passes the event id when it is known, so the camera screen can attach new clips to it.
     */
    private void openCamera()
    {
        Intent intent = new Intent(requireActivity(), ActivityCamera.class);
        if (event != null)
        {
            intent.putExtra("feelm_id", event.getId());
        }
        startActivity(intent);
    }

    /**
     * A null tag marks the editor as the operation waiting for the permission. The project takes
     * its title, category and team from the event, or is a default project when there is none.
     * Only accessible files are added, as images or as videos with chapters. If none of the
     * selected files is accessible, an empty project is still saved and opened. This activity
     * finishes after starting the editor.
     */
    private void openEditor()
    {
        permissionHelper.setTag(null);
        Context context = requireContext();

        if (permissionHelper.checkPermissions())
        {
            Activity activity = requireActivity();

            if (activity != null)
            {
                Project project;

                if (adapter instanceof ClipAdapter)
                {
                    List<TransferRequest> items = ((ClipAdapter)adapter).getSelectedTransfers();
                    if (items.size() > 0)
                    {
                        if (event != null)
                        {
                            project = ProjectIndex.getInstance().createProject(event.getTitle());
                            project.setFeelmId(event.getId());

                            Info info = new Info(event.getTitle());
                            if (event.getCategory() != null)
                            {
                                info.setCategory(event.getCategory());
                            }

                            if (event.getTeam() != null)
                            {
                                info.setTeamId(event.getTeam().getId());
                            }
                            project.setInfo(info);
                        }
                        else
                        {
                            project = ProjectIndex.getInstance().createDefaultProject();
                        }

                        for (TransferRequest transfer : items)
                        {
                            String uri = transfer.getUri();
                            if (MediaUtil.isAccessible(context, uri))
                            {
                                if (MediaUtil.isImageFile(requireContext(), uri))
                                {
                                    project.addImage(uri, transfer.getSize());
                                }
                                else
                                {
                                    project.addVideo(uri, transfer.getSize(), transfer.getDuration(), transfer.getChapters());
                                }
                            }
                        }
                        project.save();
                        ChangeState.projectsChanged = true;

                        Intent intent = new Intent(activity, ActivityEditor.class);
                        intent.putExtra("project_id", project.getId());
                        Log2.debug(TAG, "going to editor " + project.getId());
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    else
                    {
                        MediaUiUtils.showToastResource(requireActivity(), R.string.text_select_clips_to_edit);
                    }
                }
            }
        }
    }

    /**
     * Reachable only through the toolbar edit item, which onPrepareOptionsMenu shows only with an
     * event set. NO_HISTORY keeps the event screen out of the back stack.
     */
    private void openEventEditor()
    {
        Activity activity = requireActivity();
        if (activity != null)
        {
            Intent intent = new Intent(activity, ActivityEvent.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("feelm_id", event.getId());

            activity.startActivityForResult(intent, 1502);
        }
    }

    /**
     * Places the buttons as if the view were not scrolled, so they sit right below the header.
     */
    private void resetButtonsMargin()
    {
        updateButtonsMargin(0);
    }
}
