/*
 * Lists filter types as icon-and-label cells, one of them marked selected. selectedIndex decides
 * which cell is marked. setSelectedIndex also moves base class state 1 from the previous index to
 * the new one.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;

import app.builder.FilterType;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;

import java.util.List;

public class EffectAdapter extends SwipeableAdapter<FilterType, EffectAdapter.EffectHolder> {

    /**
     * Index of the selected filter; the first filter starts selected.
     */
    private int selectedIndex = 0;

    public EffectAdapter(List<FilterType> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_editor_effect;
    }

    @Override
    protected EffectHolder createViewHolder(View itemView) {
        return new EffectHolder(itemView);
    }

    /**
     * Clears the old index's state before recording the new one. It does not notify the adapter,
     * so cells update only when they are rebound.
     */
    public void setSelectedIndex(int index) {
        removeState(selectedIndex);
        selectedIndex = index;
        setState(index, 1);
    }

    class EffectHolder extends ChipSelection.EffectItem<FilterType> {

        private ImageView pictureView;
        private TextView titleView;

        public EffectHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            titleView = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bindData(FilterType item) {
            bindEffect((FilterType) item);
        }

        public void bindEffect(FilterType filterType) {
            titleView.setText(filterType.getLabel());
            pictureView.setImageResource(filterType.getIconRes());
            // Both the icon and the label get the selected flag, set true or false on every bind,
            // so recycled cells never keep an old highlight.
            boolean selected = getPosition() == selectedIndex;
            pictureView.setSelected(selected);
            titleView.setSelected(selected);
        }
    }
}
