/*
 * Lists exported videos from VideoIndex and lets the user play, share or delete them, or start,
 * pause, resume and restart their upload. The more button opens a bottom-sheet menu whose actions
 * depend on the upload state. The choice returns through onActivityResult under the same request
 * code, together with the item position, and is routed to the matching private method. While the
 * fragment is resumed, a local broadcast receiver rebinds the row named by an export transfer
 * broadcast. On pause, the shared video player is released and any open sheet is dismissed.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recycler2.ChipSelection;
import app.audio.BuildFlags;
import app.audio.VideoSurfacePlayer;
import app.dialog.MenuBottomSheetDialog;
import base.BaseListFragment;
import app.index.VideoIndex;
import app.log.Log2;
import app.ui.adapter.ExportAdapter;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.Export;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.Upload;
import com.weldavia.shared.client.transfer.Uploadable;
import com.weldavia.ui.ViewSurfacePlayer;

import java.util.ArrayList;
import java.util.List;

public class ExportFragment extends BaseListFragment<Export> {
    private BroadcastReceiver transferReceiver;
    /**
     * Kept only so onPause can dismiss a sheet that is still open.
     */
    private DialogFragment actionSheet;

    /**
     * Pauses any running transfer before removing the export from the index. If the adapter still
     * has items, it animates the removal of that row; otherwise it reloads from the index.
     */
    private void deleteExport(int position) {
        Export export = items.get(position);

        Transferrer.getInstance().pause(export);
        VideoIndex.getInstance().remove(export);

        if (adapter.getItemCount() > 0)
            adapter.notifyItemRemoved(position);
        else
            loadData();
    }

    /**
     * Plays in the hosting activity's fullscreen player view when it has one; otherwise it only
     * logs.
     */
    private void playExport(int position) {
        ViewSurfacePlayer player = (ViewSurfacePlayer) getActivity().findViewById(R.id.player_fullscreen);

        if (player != null) {
            player.loadMedia(items.get(position).getUri());
        } else {
            Log2.debug("FragmentHomeVideo", "remotePlayer not found");
        }
    }

    /**
     * Uses the export's title as the subject and appends a fixed site address to the localized
     * credit text before handing off to the share helper.
     */
    private void shareExport(int position) {
        Export export = items.get(position);
        Log2.debug("FragmentHomeVideo", "shareVideo " + export.getUri());
        String subject = export.getInfo().getTitle();

        Resources resources = getResources();
        String message = resources.getString(R.string.share_video_created_by, getString(R.string.app_name)).concat(" \n").concat("https://www.videoapp.example/");

        MediaUiUtils.shareVideo(requireContext(), export.getUri(), subject, message);
    }

    /**
     * Chooses the operation from the state of the parent Upload. With no parent, the export is
     * queued and the call counts as a success. States 0 and 1 pause, 2 resumes and 4 restarts, and
     * each sets its own failure message. An export that is already transferred, or any other
     * state, leaves success false and shows transfer_no_operation. On success only this row is
     * rebound; on failure a toast is posted on the list.
     */
    private void toggleTransfer(int position) {
        boolean success = false;
        int messageResource = R.string.transfer_no_operation;
        Uploadable uploadable = items.get(position);
        boolean transferred = uploadable.isTransferred();

        if (!transferred) {
            Transfer transfer = (Upload) uploadable.getParent();
            if (transfer == null) {
                Transferrer.getInstance().add(uploadable);
                success = true;
            } else {
                switch (transfer.getState()) {
                    case 0:
                    case 1:
                        success = Transferrer.getInstance().pause(uploadable);
                        messageResource = R.string.transfer_cannot_stop;
                        break;
                    case 2:
                        success = Transferrer.getInstance().resume(uploadable);
                        messageResource = R.string.transfer_cannot_resume;
                        break;
                    case 4:
                        success = Transferrer.getInstance().restart(uploadable);
                        messageResource = R.string.transfer_cannot_start;
                        break;
                }
            }
        }

        if (success) {
            adapter.notifyItemChanged(position);
        } else {
            String message = getString(messageResource);
            MediaUiUtils.postViewToast(recyclerView, message);
        }
    }

    /**
     * Cancel, share and delete are always offered. At most one transfer action is added, matching
     * toggleTransfer: stop for states 0 and 1, resume for 2 and publish for 4. Publish is also
     * added for an untransferred export with no parent, outside trial builds.
     */
    private void showActionSheet(int position) {
        Uploadable uploadable = items.get(position);
        // This local list hides the items field inside the method; position still indexes the
        // field's list above.
        ArrayList<Integer> items = new ArrayList<>();

        items.add(R.id.action_cancel);
        items.add(R.id.action_share);
        items.add(R.id.action_delete);

        Transfer transfer = (Upload) uploadable.getParent();

        if (transfer != null) {
            switch (transfer.getState()) {
                case 0:
                case 1:
                    items.add(R.id.action_stop);
                    break;
                case 2:
                    items.add(R.id.action_resume);
                    break;
                case 4:
                    items.add(R.id.action_publish);
                    break;
            }
        } else if (!uploadable.isTransferred() && !BuildFlags.trial) {
            items.add(R.id.action_publish);
        }

        MenuBottomSheetDialog dialog = MenuBottomSheetDialog.newInstanceWithItems(R.menu.menu_sheet_exports, items);
        // The position travels with the dialog and comes back as item_index. 1221 is the request
        // code that onActivityResult checks.
        dialog.putArgument("item_index", position);
        dialog.show(this, 1221);
        actionSheet = dialog;
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem item, int viewId, int position) {
        // button_more opens the action sheet and button_play starts playback; other view ids are
        // ignored.
        switch (viewId) {
            case R.id.button_more:
                showActionSheet(position);
                break;
            case R.id.button_play:
                playExport(position);
                break;
        }
    }

    public static Fragment newInstance() {
        return new ExportFragment();
    }

    @Override
    protected Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(requireContext(), R.drawable.no_video);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.empty_video_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_export;
    }

    @Override
    protected void loadData() {
        List<Export> items = VideoIndex.getInstance().getItems();
        setData(items);
    }

    @Override
    protected void createAdapter() {
        adapter = new ExportAdapter(items, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for request 1221 are handled. The extras carry the item position and the
        // chosen menu id under value. Publish, stop and resume all go to toggleTransfer, which
        // decides the operation from the current state, not from the chosen id.
        if (resultCode == Activity.RESULT_OK && requestCode == 1221) {
            Bundle bundle = data.getExtras();
            int position = bundle.getInt("item_index");
            int action = bundle.getInt("value");;

            switch (action) {
                case R.id.action_delete:
                    deleteExport(position);
                    break;
                case R.id.action_publish:
                case R.id.action_stop:
                case R.id.action_resume:
                    toggleTransfer(position);
                    break;
                case R.id.action_share:
                    shareExport(position);
                    break;
            }
        }
    }

    private void registerTransferReceiver() {
        // Creates and registers a new receiver on each call; onPause unregisters it and clears the
        // field, keeping registrations paired.
        transferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("feelmatic_transfer_type");

                // Only export transfers concern this list; the first row with a matching id is
                // rebound and the scan stops there.
                if (type.equals("export")) {
                    String id = intent.getStringExtra("item_id");

                    int count = items.size();

                    for (int index = 0; index < count; index++) {
                        if (items.get(index).getId().equals(id)) {
                            adapter.notifyItemChanged(index);
                            break;
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(transferReceiver, new IntentFilter("broadcast.transfer"));
    }

    @Override
    public void onResume() {
        Log2.debug("FragmentHomeVideo", "onResume");

        super.onResume();

        registerTransferReceiver();
    }

    @Override
    public void onPause() {
        Log2.debug("FragmentHomeVideo", "onPause");

        // Releases the shared player whenever the list leaves the foreground.
        VideoSurfacePlayer player = VideoSurfacePlayer.getInstance();
        player.release();

        if (transferReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(transferReceiver);
            transferReceiver = null;
        }

        // Drops the sheet reference so it never outlives the pause.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }

        super.onPause();
    }
}
