/*
 * Texture view that shrinks its measured size to the largest 16:9 box fitting in the size its
 * parent offers. It measures normally first, then overrides the result with a ratio-fitted size.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * Keeps a 16:9 aspect ratio inside the measured bounds
 */
public class ViewTextureAutoSize extends TextureView {
    /**
     * The two ratio fields are never reassigned, so the zero check in onMeasure never triggers
     * with these values.
     */
    private int widthRatio = 16;
    private int heightRatio = 9;

    public ViewTextureAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call satisfies the measure contract; its result is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the spec sizes are used; the spec modes are ignored.
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if(widthRatio == 0 || heightRatio == 0) {
            this.setMeasuredDimension(originalWidth, originalHeight);
            return;
        }

        // Both candidates are computed from each offered dimension, with integer division
        // truncating.
        int calculatedHeight = originalWidth * heightRatio / widthRatio;
        int calculatedWidth = originalHeight * widthRatio / heightRatio;
        int finalWidth, finalHeight;

        // Example 1920x1200: calculated height 1080, calculated width 2133; 1920 < 2133 so the
        // result is 1920x1080. Example 1920x900: calculated width 1600, 1920 is not below it, so
        // the result is 1600x900.
        if (originalWidth < calculatedWidth)
        { // We use the calculated height
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        else
        { // We use the calculated Width
            finalWidth = calculatedWidth;
            finalHeight = originalHeight;
        }

        this.setMeasuredDimension(finalWidth, finalHeight);
    }
}
