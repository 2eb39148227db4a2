/*
 * Lists contacts with their name, picture and a connection button that reflects the matching entry
 * in UserIndex. Each bind first hides all three buttons and then shows at most one, so a recycled
 * row doesn't keep a button from an earlier contact. Only the connect button reports taps to the
 * listener.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.FeatureFlags;
import app.index.UserIndex;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class UserAllAdapter extends SwipeableAdapter
{
    public UserAllAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected ChipSelection.EffectItem createViewHolder (View view)
    {
        return new UserAllViewHolder(view);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_user_all;
    }

    class UserAllViewHolder extends ChipSelection.EffectItem
    {
        private TextView nameView;
        private ImageView pictureView;
        private Button connectButton, waitingButton, connectedButton;

        @Override
        public void bindData (Object model)
        {
            bindContact( (Contact) model);
        }

        public void bindContact (Contact contact)
        {
            nameView.setText(contact.getName());

            String picture = contact.getPicture();
            GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, picture, pictureView);

            // Looks up the locally known contact with the same uid; its friendship flags decide
            // the button, not the flags of the listed model.
            Contact friend = (Contact) UserIndex.getInstance().findById(contact.getUid());

            connectButton.setVisibility(View.GONE);
            // Re-enabled on each bind, so a disabled state set on this view for an earlier row
            // doesn't carry over.
            connectButton.setEnabled(true);
            waitingButton.setVisibility(View.GONE);
            connectedButton.setVisibility(View.GONE);

            // When analyticsEnabled is set, no button is shown. Otherwise the checks run in order:
            // pending, then friend, then blocked. Pending and blocked both show the waiting
            // button. A known contact that matches none of them, or an unknown contact, gets the
            // connect button.
            if (!FeatureFlags.analyticsEnabled && friend != null)
            {
                if (friend.isFriendshipPending())
                {
                    waitingButton.setVisibility(View.VISIBLE);
                }
                else if (friend.isFriend())
                {
                    connectedButton.setVisibility(View.VISIBLE);
                }
                else if (friend.isFriendshipBlocked())
                {
                    waitingButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    connectButton.setVisibility(View.VISIBLE);
                }
            }
            else if (!FeatureFlags.analyticsEnabled)
            {
                connectButton.setVisibility(View.VISIBLE);
            }
        }

        private UserAllViewHolder (View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.user_name);
            pictureView = itemView.findViewById(R.id.user_picture);
            connectButton = itemView.findViewById(R.id.button_connect);
            waitingButton = itemView.findViewById(R.id.button_waiting);
            connectedButton = itemView.findViewById(R.id.button_connected);

            setClickListener(connectButton, listener);
        }
    }
}
