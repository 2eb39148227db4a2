/*
 * Lets the user pick contacts; each row shows a name, a picture, and either an add or a remove
 * button. Which button shows follows the per-position state that the base adapter returns from
 * getState, read on each bind. Both buttons report taps to the shared listener. For a row to
 * switch buttons, that state must change and the row must be bound again.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class UserPickerAdapter extends SwipeableAdapter
{
    public UserPickerAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected ChipSelection.EffectItem createViewHolder (View view)
    {
        return new UserPickerViewHolder(view);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_user_picker;
    }

    class UserPickerViewHolder extends ChipSelection.EffectItem
    {
        private TextView nameView;
        private ImageView pictureView;
        private Button addButton, removeButton;

        @Override
        public void bindData (Object model)
        {
            // Every model in the list must be a Contact, or this cast fails.
            bindContact( (Contact) model);
        }

        public void bindContact (Contact contact)
        {
            nameView.setText(contact.getName());

            String picture = contact.getPicture();
            GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, picture, pictureView);

            // State 1 shows remove and every other value shows add, so exactly one of the two
            // buttons is visible.
            int state = getState(getAdapterPosition());
            if (state == 1)
            {
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }
            else
            {
                addButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
            }
        }

        private UserPickerViewHolder (View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.user_name);
            pictureView = itemView.findViewById(R.id.user_picture);
            addButton = itemView.findViewById(R.id.button_add);
            removeButton = itemView.findViewById(R.id.button_remove);

            // Both buttons are wired once here, whatever state the row is in, because the button
            // set to GONE can't be tapped.
            setClickListener(addButton, listener);
            setClickListener(removeButton, listener);
        }
    }
}
