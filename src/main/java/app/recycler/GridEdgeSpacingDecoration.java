/*
 * Adds extra top spacing to the first row and extra bottom spacing to the last row of a list or
 * grid, and leaves other items alone.
 */
package app.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridEdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private int topSpacing;
    private int bottomSpacing;

    public GridEdgeSpacingDecoration(int topSpacing, int bottomSpacing) {
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        // A view without an adapter position (-1) gets no offsets.
        if (itemPosition == -1)
            return;

        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null)
            return;

        // Layouts other than a grid count as one column.
        int countColumns = 1;

        if (parent.getLayoutManager() instanceof GridLayoutManager)
            countColumns = ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();

        // The first row returns early, so a grid with a single row only ever gets top spacing; two
        // items in two columns both get top spacing only.
        if (itemPosition < countColumns) {
            outRect.top = topSpacing;
            return;
        }

        int itemCount = adapter.getItemCount();

        if ((itemPosition + 1) == itemCount) {
            outRect.bottom = bottomSpacing;
            return;
        }

        // With two columns and an even count, the second-to-last item shares the last row. With 6
        // items, positions 4 and 5 get bottom spacing; with 5 items, only position 4 does.
        if (countColumns == 2) {
            if (itemCount % 2 == 0 && (itemPosition + 2) == itemCount)
                outRect.bottom = bottomSpacing;
        }
    }
}
