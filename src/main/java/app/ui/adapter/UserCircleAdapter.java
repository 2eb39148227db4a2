/*
 * Shows users as a name and a round picture, with an optional gradient border around each picture.
 * The border choice is adapter-wide state that is read at bind time, so a change made through
 * setShowBorder reaches only rows bound after it.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import com.feelmatic.trial.R;
import com.weldavia.archive.User;
import com.weldavia.client.model.Profile;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class UserCircleAdapter extends SwipeableAdapter
{
    /**
     * False until setShowBorder changes it.
     */
    private boolean showBorder;

    public UserCircleAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected ChipSelection.EffectItem createViewHolder (View view)
    {
        return new UserCircleViewHolder(view);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_user_circle;
    }

    public void setShowBorder (boolean show)
    {
        showBorder = show;
    }

    class UserCircleViewHolder extends ChipSelection.EffectItem
    {
        private TextView nameView;
        private ImageView pictureView;

        @Override
        public void bindData (Object model)
        {
            bindUser( (User) model);
        }

        public void bindUser (User user)
        {
            String name;
            Profile profile = user.getProfile();
            if (profile != null)
            {
                // A profile takes precedence over the user's own name. The two profile names are
                // joined with one space, so first name "Jo" and last name "Ray" give "Jo Ray".
                name = profile.getFirstName() + ' ' + profile.getLastName();
            }
            else
            {
                name = user.getName();
            }

            nameView.setText(name);

            String picture = user.getPicture();
            GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, picture, pictureView);

            // Resource id 0 removes the background, so a holder that had the border loses it when
            // it is rebound with the flag off.
            pictureView.setBackgroundResource(showBorder ? R.drawable.border_circle_gradient_4dp : 0);
        }

        private UserCircleViewHolder (View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.user_name);
            pictureView = itemView.findViewById(R.id.user_picture);
        }
    }
}
