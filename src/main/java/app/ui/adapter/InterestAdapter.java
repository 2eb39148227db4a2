/*
 * Shows selectable interest categories in a swipeable list: each Category becomes a card with an
 * icon and a name, and the card, icon and label are marked selected when the adapter's state for
 * that row differs from the default position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Category;

import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;

import java.util.List;

/**
 * Adapter containing user interests.
 */
public class InterestAdapter extends SwipeableAdapter {
    /**
     * Initializes adapter.
     *
     * @param items    categories
     * @param listener click callback
     */
    public InterestAdapter(final List items, final ChipSelection.ChipSelectionListener listener) {
        // Passes the categories and click callback to SwipeableAdapter.
        super(items, listener);
    }

    private class InterestViewHolder extends ChipSelection.EffectItem {
        private CardView card;
        private ImageView icon;
        private TextView label;

        private InterestViewHolder(final View item) {
            super(item);
            card = item.findViewById(R.id.card);
            icon = item.findViewById(R.id.image);
            label = item.findViewById(R.id.text);
        }

        @Override
        public void bindData(final Object object) {
            // Items that are not a Category fail here with a ClassCastException.
            bindCategory((Category) object);
        }

        public void bindCategory(final Category category) {
            // Icon names are prefixed: "music" becomes "cat_music" and "cat_music" is kept;
            // getIdentifier returns 0 when no drawable has that name.
            Context context = icon.getContext();
            // make sure the icon name carries the category prefix
            String iconId = category.icon.startsWith("cat_") ? category.icon : "cat_" + category.icon;
            // update icon resource
            icon.setImageResource(context.getResources().getIdentifier(iconId, "drawable", context.getPackageName()));
            // set name
            label.setText(category.name);
            // set selection effect
            int position = InterestAdapter.this.getState(getAdapterPosition());
            // Any state other than SwipeableAdapter.defaultPosition counts as selected; all three
            // views are updated so their selected styling matches.
            boolean selected = position != SwipeableAdapter.defaultPosition;
            card.setSelected(selected);
            icon.setSelected(selected);
            label.setSelected(selected);
        }
    }

    /**
     * Supplies an interest holder for each row the base adapter creates.
     */
    @Override protected ChipSelection.EffectItem createViewHolder(final View view) {
        return new InterestViewHolder(view);
    }

    /**
     * Row layout; it must contain the card, image and text ids.
     */
    @Override protected int getItemLayout() {
        return R.layout.item_interest;
    }
}
