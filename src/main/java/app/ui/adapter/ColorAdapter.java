/*
 * Shows a strip of color swatches with one selected swatch, drawn with no inset so it looks larger
 * than the rest. selectedIndex drives how the swatches look. setSelectedIndex also mirrors the
 * choice into the base class state by moving state 1 from the old index to the new one.
 */
package app.ui.adapter;

import android.view.View;

import com.feelmatic.trial.R;

import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;

import java.util.List;

public class ColorAdapter extends SwipeableAdapter<Integer, ColorAdapter.ColorHolder> {

    /**
     * Index of the highlighted swatch; the first swatch starts selected.
     */
    private int selectedIndex = 0;

    public ColorAdapter(List<Integer> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_editor_color;
    }

    @Override
    protected ColorHolder createViewHolder(View itemView) {
        return new ColorHolder(itemView);
    }

    /**
     * Does not notify the adapter, so rows must be rebound before the new selection shows.
     */
    public void setSelectedIndex(int index) {
        removeState(selectedIndex);
        selectedIndex = index;
        setState(index, 1);
    }

    class ColorHolder extends ChipSelection.EffectItem<Integer> {

        private View containerView;
        private View colorView;
        private int selectedPadding = 0;

        public ColorHolder(View itemView) {
            super(itemView);
            containerView = itemView.findViewById(R.id.container_color);
            colorView = itemView.findViewById(R.id.view_color);
            selectedPadding = itemView.getResources().getDimensionPixelSize(R.dimen.editor_subtitle_color_selected_padding);
        }

        @Override
        public void bindData(Integer item) {
            bindColor((Integer) item);
        }

        public void bindColor(Integer color) {
            // The selected swatch has no vertical inset and fills its container. The others are
            // padded by the dimension read in the constructor.
            int padding = getPosition() == selectedIndex ? 0 : selectedPadding;
            containerView.setPadding(0, padding, 0, padding);
            colorView.setBackgroundColor(color);
        }
    }
}
