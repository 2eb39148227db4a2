package app.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;

import app.index.UserIndex;
import app.recycler2.ChipSelection;
import app.ui.adapter.UserPickerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Lists the contacts to pick from; "values" holds the uids picked, in and out */
public class ContactPickerDialog extends BaseDialog implements ChipSelection.ChipSelectionListener {
    private UserPickerAdapter adapter;
    private List contacts;

    public static BaseDialog newInstance(Bundle args) {
        ContactPickerDialog dialog = new ContactPickerDialog();

        args.putInt("positive", R.string.confirm);
        args.putInt("negative", R.string.cancel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        contacts = UserIndex.getInstance().getContacts();
        adapter = new UserPickerAdapter(contacts, this);

        ArrayList<String> picked = getArguments().getStringArrayList("values");
        for (int i = 0; picked != null && i < contacts.size(); i++) {
            if (picked.contains(((Contact) contacts.get(i)).getUid())) {
                adapter.setState(i, 1);
            }
        }

        RecyclerView list = new RecyclerView(builder.getContext());
        list.setLayoutManager(new LinearLayoutManager(builder.getContext()));
        list.setAdapter(adapter);
        builder.setView(list);
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem item, int viewId, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (viewId == R.id.button_add) {
            adapter.setState(position, 1);
        } else if (viewId == R.id.button_remove) {
            adapter.removeState(position);
        } else {
            adapter.toggleState(position, 1);
        }
    }

    @Override
    protected void onPositiveClick() {
        ArrayList<String> picked = new ArrayList<>();

        for (Object position : adapter.getStatedPositions()) {
            picked.add(((Contact) contacts.get((Integer) position)).getUid());
        }

        getArguments().putStringArrayList("values", picked);
        super.onPositiveClick();
    }
}
