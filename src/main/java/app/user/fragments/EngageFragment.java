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
import list.ChipSelection;
import alert.BaseDialog;
import alert.ConfirmDialog;
import qd.b_2;
import views.ViewUtils;

import java.util.List;

public class EngageFragment extends BaseRemoteListFragment<Engage> {
    private BaseDialog dialog;

    private void showDisengageDialog(final int position) {
        Engage item = items.get(position);
        String name = item.getContact() != null ? item.getUser().getName() : item.getGroup().getName();

        dialog = ConfirmDialog.newInstance(R.string.button_disengage, 0, R.string.yes, R.string.no);
        dialog.putArgument("message_text", getString(R.string.dialog_disengage_message, name));
        dialog.show(this);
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

        final RecyclerView.ViewHolder holder = recyclerView.e0(position);
        holder.itemView.findViewById(R.id.button_disengage).setEnabled(false);

        ApiServices.getApiService().archiveEngage(item.getNumericId()).B(new ApiCallback() {
            @Override
            public void onSuccess(String message) {
                // status 3: archived
                item.setStatus(3);
                item.save();
                if (K2()) {
                    hideProgress();
                    adapter.n(position);
                }
            }

            @Override
            public void onError(String message) {
                if (K2()) {
                    holder.itemView.findViewById(R.id.button_disengage).setEnabled(true);
                    hideProgress();
                    ViewUtils.showSnackbar(z2(), z2().getContext().getString(R.string.message_error_occurred, message),
                        false);
                }
            }
        });
    }

    private void joinEngage(String code) {
        showProgress();

        ApiServices.getApiService().joinEngage(code).B(new ApiCallback() {
            @Override
            public void onError(String message) {
                if (K2()) {
                    hideProgress();
                    ViewUtils.showSnackbar(z2(), message, false);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (K2()) {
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
        f.f4(b);
        return f;
    }

    private void replyToEngage(final boolean accept, final int position) {
        final Engage item = items.get(position);
        showProgress();

        final RecyclerView.ViewHolder holder = recyclerView.e0(position);
        holder.itemView.findViewById(R.id.button_engage_accept).setEnabled(false);
        holder.itemView.findViewById(R.id.button_engage_refuse).setEnabled(false);

        ApiServices.getApiService().replyEngage(item.getNumericId(), (accept ? 1 : 0)).B(new ApiCallback() {

            @Override
            public void onSuccess(String message) {
                // status 1: accepted, 2: refused
                item.setStatus(accept ? 1 : 2);
                item.save();
                if (K2()) {
                    hideProgress();
                    adapter.n(position);
                }
            }

            @Override
            public void onError(String message) {
                if (K2()) {
                    holder.itemView.findViewById(R.id.button_engage_accept).setEnabled(true);
                    holder.itemView.findViewById(R.id.button_engage_refuse).setEnabled(true);
                    hideProgress();
                    ViewUtils.showSnackbar(z2(), z2().getContext().getString(R.string.message_error_occurred, message),
                        false);
                }
            }
        });
    }

    @Override
    protected Drawable getDividerDrawable() {
        return new ColorDrawable(ContextCompat.getColor(S1(), R.color.color_divider));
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
        setData(EngageIndex.getInstance().getEngages());
        boolean needSync = Preferences.getBoolean("sync_engage_flag", false);
        if (!needSync) return;
        syncData();
    }

    @Override
    protected void syncData() {
        SyncDelegate.syncEngagements(new SyncDelegate.SyncCallback() {
            @Override
            public void onResult(boolean success, List result, String message){
                if (K2()) {
                    hideProgress();
                    if (success) {
                        loadData();
                    } else {
                        MediaUiUtils.showToast(M1(), message);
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
    protected b_2 createCall(String searchQuery) {
        return null;
    }

    @Override
    public void onItemClick(ChipSelection.EffectItem vh, int id, int position) {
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
    public void k3() {
        if (dialog != null) {
            dialog.D4();
            dialog = null;
        }
        super.k3();
    }

    @Override
    public void p3() {
        super.p3();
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
