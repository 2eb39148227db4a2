/*
 * Image view that draws a given bitmap as a repeating tiled background instead of as its image.
 */
package com.weldavia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ViewImageEditor extends ImageView {
    public ViewImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bitmap becomes a background tiled in both directions, and the view's image content is
     * left unchanged.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        setBackground(background);
    }

}
