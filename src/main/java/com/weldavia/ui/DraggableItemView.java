/*
 * Base for container children that report whether they can be moved and whether their edges can be
 * resized.
 */
package com.weldavia.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * DraggableContainerLayout captures only this type, asking canDrag before a move and canEdit
 * before an edge resize.
 */
public abstract class DraggableItemView extends FrameLayout {

    public abstract boolean canDrag();
    public abstract boolean canEdit();

    public DraggableItemView(Context context) {
        super(context);
    }
}
