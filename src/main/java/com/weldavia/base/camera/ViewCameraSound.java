package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sound level meter shown while recording: a bar as high as the last amplitude of the microphone.
 */
public class ViewCameraSound extends View {

    private static final float maxAmplitude = 32767f;

    private final Paint paint = new Paint();
    private float level;

    public ViewCameraSound(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
    }

    public void setAmplitude(int amplitude) {
        level = Math.min(1f, amplitude / maxAmplitude);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.drawRect(0, height * (1 - level), getWidth(), height, paint);
    }
}
