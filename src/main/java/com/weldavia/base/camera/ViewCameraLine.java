package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

/**
 * Inclination meter: a line through the preview that stays level with the horizon, green when the device is level.
 * Shown and fed by the accelerometer while enabled.
 */
public class ViewCameraLine extends View implements SensorEventListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SensorManager sensorManager;
    private float angle;

    public ViewCameraLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        super.setEnabled(false);
        setVisibility(GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setVisibility(enabled ? VISIBLE : GONE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor == null) {
            return;
        }
        if (enabled) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        angle = (float) Math.toDegrees(Math.atan2(event.values[0], event.values[1])) + rotation * 90;
        invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, half = Math.min(cx, cy) * 0.8f;
        float tilt = Math.abs(((angle % 180) + 180) % 180);
        paint.setColor(Math.min(tilt, 180 - tilt) < 1 ? Color.GREEN : Color.WHITE);
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        canvas.restore();
    }
}
