/*
 * Lists teams by name alone, giving SwipeableAdapter the item_user_team row and a holder that
 * writes each team's name into its text view.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Team;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;

import java.util.List;

public class TeamAdapter extends SwipeableAdapter
{
    public TeamAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected ChipSelection.EffectItem createViewHolder (View view)
    {
        return new TeamViewHolder(view);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_user_team;
    }

    class TeamViewHolder extends ChipSelection.EffectItem
    {
        private TextView teamName;

        @Override
        public void bindData (Object model)
        {
            // Every model in the list must be a Team, or this cast fails.
            bindTeam( (Team) model);
        }

        public void bindTeam (Team team)
        {
            teamName.setText(team.getName());
        }

        private TeamViewHolder (View itemView)
        {
            super(itemView);

            // The view is looked up once per holder and reused for every team bound to it.
            teamName = itemView.findViewById(R.id.team_name);
        }
    }
}
