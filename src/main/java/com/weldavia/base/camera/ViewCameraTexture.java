/*
 * TextureView for the camera preview that sizes itself to a stored aspect ratio. In landscape
 * display rotations it applies a matrix that rotates and scales the preview buffer to cover the
 * view. setCameraSurfaceListener forwards surface creation and destruction to a
 * CameraSurfaceListener, and a size change recomputes the transform. The transform depends on
 * previewSize, so nothing changes until setPreviewSize has been called.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import app.log.Log2;

public class ViewCameraTexture extends TextureView {

    private int aspectWidth = 16, aspectHeight = 9;
    private Size previewSize;
    private CameraSurfaceListener listener;

    public interface CameraSurfaceListener {
        void onSurfaceDestroyed();
        void onSurfaceAvailable();
    }

    public ViewCameraTexture(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Returns without a transform until a preview size is known. In other rotations the identity
     * matrix is set, which clears any earlier transform.
     */
    public void configureTransform() {
        Log2.debug("FragmentCamera ViewCameraTexture", "configureTransform");
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager || null == previewSize)
            return;

        int width = getWidth();
        int height = getHeight();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        // The buffer rectangle takes the preview height as its width and the preview width as its
        // height.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // For landscape rotations
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Takes the larger of the two ratios so the buffer covers the view; a 1920x1080 view
            // with a 1920x1080 preview gives a scale of 1.
            float scale = Math.max(
                    (float) height / previewSize.getHeight(),
                    (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 has the value 1, which gives -90 degrees, and ROTATION_270 has the value
            // 3, which gives 90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        setTransform(matrix);
    }

    /**
     * Zero is allowed and makes onMeasure use the full measured size; only negative values are
     * rejected.
     */
    public void setAspectRatio(int w, int h) {
        Log2.debug("FragmentCamera ViewCameraTexture", "setAspectRatio " + w + "/" + h);
        if (w < 0 || h < 0)
            throw new IllegalArgumentException("Size cannot be negative.");

        aspectWidth = w;
        aspectHeight = h;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: with 16:9 and a 1080x1920 spec, 1080 is below 1920*16/9 = 3413, so the view
            // measures 1080x607, after integer division of 1080*9/16 = 607.5.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    ViewCameraTexture(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The listener must be set before the surface events arrive, because the callbacks dereference
     * it. Returning true from onSurfaceTextureDestroyed lets the TextureView release the
     * SurfaceTexture itself.
     */
    public void setCameraSurfaceListener(CameraSurfaceListener listener) {
        this.listener = listener;
        setSurfaceTextureListener(new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                ViewCameraTexture.this.listener.onSurfaceAvailable();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                ViewCameraTexture.this.listener.onSurfaceDestroyed();
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                Log2.debug("FragmentCamera ViewCameraTexture", "onSurfaceTextureSizeChanged " + width + "x" + height);
                configureTransform();
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }


    /**
     * Stores the size and rebuilds the transform at once, so the preview is transformed even
     * before the surface size changes.
     */
    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
        configureTransform();
    }
}
