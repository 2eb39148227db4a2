/*
 * Sets left and right offsets so that, in a two-column grid, each item has full spacing on its
 * outer edge and half on its inner edge, and the two halves make one full gap.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    public GridSpacingDecoration(Context context, int resource, int spanCount) {
        // Converts the dimension resource to whole pixels.
        this(context.getResources().getDimensionPixelSize(resource), spanCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // item column
        int column = position % spanCount;

        // Column 0 gets full left and half right spacing, and every other column gets the reverse.
        // With spacing 16, the left item gets 16/8 and the right item 8/16.
        if (column == 0) {
            outRect.left = spacing;
            outRect.right = spacing/2;
        } else {
            outRect.left = spacing/2;
            outRect.right = spacing;
        }
    }
}
