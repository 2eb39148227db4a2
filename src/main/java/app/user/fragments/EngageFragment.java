package app.user.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.ChangeState;
import app.device.Preferences;
import app.dialog.InputTextDialog;
import app.index.EngageIndex;
import app.ui.adapter.UserEngageAdapter;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Engage;
import com.weldavia.client.services.ApiServices;
import com.weldavia.service.SyncDelegate;

import api.ApiCallback;
import base.BaseRemoteListFragment;
import app.recycler2.ChipSelection;
import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import retrofit2.Call;
import app.ui.ViewUtils;

import java.util.List;

public class EngageFragment extends BaseRemoteListFragment<Engage> {
    private BaseDialog dialog;

    private void showDisengageDialog(final int position) {
        Engage item = items.get(position);
        String name = item.getUser() != null ? item.getUser().getName() : item.getNetwork().getName();

        dialog = ConfirmDialog.newInstance(R.string.button_disengage, 0, R.string.yes, R.string.no);
        dialog.putArgument("message_text", getString(R.string.dialog_disengage_message, name));
        dialog.showFor(this);
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disengage(position);
            }
        });
    }

    private void disengage(final int position) {
        final Engage item = items.get(position);
        showProgress();

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        holder.itemView.findViewById(R.id.button_disengage).setEnabled(false);

        ApiServices.getApiService().archiveEngage(item.getNumericId()).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String message) {
                // status 3: archived
                item.setStatus(3);
                item.save();
                if (isAdded()) {
                    hideProgress();
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onError(String message) {
                if (isAdded()) {
                    holder.itemView.findViewById(R.id.button_disengage).setEnabled(true);
                    hideProgress();
                    ViewUtils.showMessage(getView(), getView().getContext().getString(R.string.message_error_occurred, message),
                        false);
                }
            }
        });
    }

    private void joinEngage(String code) {
        showProgress();

        ApiServices.getApiService().joinEngage(code).enqueue(new ApiCallback() {
            @Override
            public void onError(String message) {
                if (isAdded()) {
                    hideProgress();
                    ViewUtils.showMessage(getView(), message, false);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (isAdded()) {
                    syncData();
                }
            }
        });
    }

    private void showEngageCodeDialog() {
        dialog = InputTextDialog.newInstance(R.string.dialog_engage_code_title, R.string.dialog_engage_code_message,
            R.string.insert_engage_code, "", R.string.send);

        dialog.showForResult(this, 1254);
    }

    private void onEngageCodeClick(View v) {
        showEngageCodeDialog();
    }

    public static Fragment newInstance() {
        Fragment f = new EngageFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    private void replyToEngage(final boolean accept, final int position) {
        final Engage item = items.get(position);
        showProgress();

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        holder.itemView.findViewById(R.id.button_engage_accept).setEnabled(false);
        holder.itemView.findViewById(R.id.button_engage_refuse).setEnabled(false);

        ApiServices.getApiService().replyEngage(item.getNumericId(), (accept ? 1 : 0)).enqueue(new ApiCallback() {

            @Override
            public void onSuccess(String message) {
                // status 1: accepted, 2: refused
                item.setStatus(accept ? 1 : 2);
                item.save();
                if (isAdded()) {
                    hideProgress();
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onError(String message) {
                if (isAdded()) {
                    holder.itemView.findViewById(R.id.button_engage_accept).setEnabled(true);
                    holder.itemView.findViewById(R.id.button_engage_refuse).setEnabled(true);
                    hideProgress();
                    ViewUtils.showMessage(getView(), getView().getContext().getString(R.string.message_error_occurred, message),
                        false);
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
        return getString(R.string.empty_engage_message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_engages;
    }

    @Override
    protected void loadData() {
        setData(EngageIndex.getInstance().getItems());
        boolean needSync = Preferences.getBoolean("sync_engage_flag", false);
        if (!needSync) return;
        syncData();
    }

    @Override
    protected void syncData() {
        SyncDelegate.syncEngagements2(new SyncDelegate.SyncCallback() {
            @Override
            public void onResult(boolean success, List result, String message){
                if (isAdded()) {
                    hideProgress();
                    if (success) {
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
        boolean changed = ChangeState.engagesChanged;
        if (changed) ChangeState.engagesChanged = false;
        return changed;
    }

    @Override
    public void onActivityResult(int reqID, int resID, final Intent i) {
        super.onActivityResult(reqID, resID, i);

        if (resID == Activity.RESULT_OK && reqID == 1254) {
            joinEngage(i.getExtras().getString("value").trim());
        }
    }

    @Override
    protected Call createCall(String searchQuery) {
        return null;
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem vh, int id, int position) {
        switch (id) {
            case R.id.button_disengage:
                showDisengageDialog(position);
                break;

            case R.id.button_engage_accept:
            case R.id.button_engage_refuse:
                boolean accept = id == R.id.button_engage_accept;
                replyToEngage(accept, position);
                break;

            default: break;
        }
    }

    @Override
    public void onPause() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View v, Bundle b2) {
        super.onViewCreated(v, b2);
        ((Button) v.findViewById(R.id.button_code)).setOnClickListener(v1 -> onEngageCodeClick(v1));
    }

    @Override
    protected void createAdapter() {
        adapter = new UserEngageAdapter(items, this);
    }
}
