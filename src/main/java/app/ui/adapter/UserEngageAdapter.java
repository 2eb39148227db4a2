package app.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Engage;
import com.weldavia.client.model.Team;
import com.weldavia.util.GlideUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

public class UserEngageAdapter extends SwipeableAdapter
{
    public UserEngageAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
        clickDisabled = true;
    }

    @Override
    protected ChipSelection.EffectItem createViewHolder (View view)
    {
        return new UserEngageViewHolder(view);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_user_engage;
    }

    class UserEngageViewHolder extends ChipSelection.EffectItem
    {
        private TextView nameView, timeView;
        private TextView pendingText;
        private ImageView pictureView;
        private Button acceptButton, refuseButton;
        private Button disengageButton;
        private View pendingContainer;
        private View userButton;
        private ChipGroup teamsContainer;
        private Chip statusChip;

        @Override
        public void bindData (Object model)
        {
            bindEngage( (Engage) model);
        }

        public void bindEngage (Engage engage)
        {
            pendingContainer.setVisibility(View.GONE);
            pictureView.setVisibility(View.GONE);
            pendingText.setVisibility(View.GONE);
            disengageButton.setVisibility(View.GONE);

            pendingContainer.clearAnimation();

            teamsContainer.setVisibility(View.VISIBLE);
            statusChip.setVisibility(View.VISIBLE);

            String name;
            Team team = engage.getTeam();
            if (team != null)
            {
                Contact user = engage.getUser();
                name = user.getName();
                if (engage.getStatus() != 1)
                {
                    name += " (" + team.getName() + ")";
                }

                pictureView.setVisibility(View.VISIBLE);

                GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, user.getPicture(), pictureView);
                setClickListener(userButton, listener);
            }
            else
            {
                name = nameView.getContext().getString(R.string.engage_text_network, engage.getNetwork().getName());
            }

            timeView.setText(DateUtils.getRelativeTimeSpanString(engage.getTime()));

            nameView.setText(name);

            switch (engage.getStatus())
            {
                case 0:
                    pendingText.setVisibility(View.VISIBLE);
                    teamsContainer.setVisibility(View.GONE);
                    statusChip.setVisibility(View.GONE);

                    if (engage.isDirect())
                    {
                        pendingContainer.setVisibility(View.VISIBLE);

                        Animation blink = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.blink);
                        pendingContainer.startAnimation(blink);

                        setClickListener(acceptButton, listener);
                        setClickListener(refuseButton, listener);
                    }
                    break;

                case 2:
                    statusChip.setText(R.string.engage_text_refused);
                    break;

                case 1:
                    statusChip.setText(R.string.engage_text_assigned_teams);

                    List<Team> teams = engage.getTeams();
                    if (teams != null && teams.size() > 0)
                    {
                        // keeps the first child, drops the previously added team chips
                        ViewGroup group = teamsContainer;
                        int count = group.getChildCount();
                        for (int i = count - 1; i > 0; i--)
                        {
                            group.removeViewAt(i);
                        }

                        Context c = itemView.getContext();
                        for (Team assigned : teams)
                        {
                            Chip chip = new Chip(c, null, R.attr.ChipStyleDark);
                            chip.setText(assigned.getName());
                            group.addView(chip);
                        }
                    }
                    else
                    {
                        statusChip.setText(R.string.engage_text_no_team);
                    }

                    disengageButton.setVisibility(View.VISIBLE);
                    setClickListener(disengageButton, listener);
                    break;

                case 3:
                case 7:
                    statusChip.setText(R.string.engage_text_revoked);
                    break;
            }
        }

        private UserEngageViewHolder (View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.user_name);
            pictureView = itemView.findViewById(R.id.user_picture);
            pendingContainer = itemView.findViewById(R.id.container_pending);
            statusChip = itemView.findViewById(R.id.chip_status);
            timeView = itemView.findViewById(R.id.engage_time);
            pendingText = itemView.findViewById(R.id.text_pending);
            teamsContainer = itemView.findViewById(R.id.container_teams);

            acceptButton = itemView.findViewById(R.id.button_engage_accept);
            refuseButton = itemView.findViewById(R.id.button_engage_refuse);
            disengageButton = itemView.findViewById(R.id.button_disengage);
            userButton = itemView.findViewById(R.id.button_user);
        }
    }
}
