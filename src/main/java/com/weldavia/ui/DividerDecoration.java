/*
 * Paints one drawable as a horizontal divider beneath each visible RecyclerView child except the
 * final one, positioned from the child's bottom edge and margin.
 */
package com.weldavia.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider below every child except the last
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // Full parent width is used as the right edge, while the left edge starts at the padding.
        int right = parent.getWidth();

        // Subtracting one skips the last visible child; with 5 children the loop draws 4 dividers,
        // and with 0 or 1 it draws none.
        int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The bottom margin is added so the divider sits below the child's margin area.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
