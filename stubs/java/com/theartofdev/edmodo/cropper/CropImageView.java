package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (ArthurHub Android-Image-Cropper, no artifact served):
 * shows an image with a crop window (rectangle or oval outline) of the chosen aspect ratio, moved by drag, and crops
 * the bitmap to that window. Rects are in the pixels of the source image; images are never rotated (0 degrees);
 * large images are decoded subsampled to at most 2048 px a side.
 */
public class CropImageView extends View {
    private static final int MAX_DECODE_SIZE = 2048;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF cropRect = new RectF();
    private final Rect wholeImageRect = new Rect();
    private Bitmap bitmap;
    private int sampleSize = 1;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;
    private float lastX;
    private float lastY;
    private OnSetImageUriCompleteListener imageUriCompleteListener;
    private OnCropImageCompleteListener cropImageCompleteListener;
    private OnSetCropOverlayReleasedListener cropOverlayReleasedListener;

    public enum CropShape {RECTANGLE, OVAL}

    public enum RequestSizeOptions {RESIZE_EXACT}

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public interface OnSetCropOverlayReleasedListener {
        void onCropOverlayReleased(Rect rect);
    }

    public static class CropResult {
        private final Exception error;

        CropResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        imageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    public void setOnSetCropOverlayReleasedListener(OnSetCropOverlayReleasedListener listener) {
        cropOverlayReleasedListener = listener;
    }

    // decodes now, reports to the listener from the message queue
    public void setImageUriAsync(final Uri uri) {
        Exception error = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = openInput(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int width = options.outWidth;
            int height = options.outHeight;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            try (InputStream in = openInput(uri)) {
                Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                if (decoded == null)
                    throw new IOException("Cannot decode image " + uri);
                bitmap = decoded;
                sampleSize = options.inSampleSize;
                wholeImageRect.set(0, 0, width, height);
            }
            resetCropRect();
        } catch (Exception e) {
            error = e;
        }
        final Exception result = error;
        handler.post(() -> {
            if (imageUriCompleteListener != null)
                imageUriCompleteListener.onSetImageUriComplete(this, uri, result);
        });
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
        resetCropRect();
    }

    public void clearAspectRatio() {
        aspectRatioX = 1;
        aspectRatioY = 1;
        fixAspectRatio = false;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    // the largest window of the aspect ratio, centred on the image
    public void resetCropRect() {
        if (bitmap == null)
            return;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio)
                width = height * ratio;
            else
                height = width / ratio;
        }
        cropRect.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        invalidate();
    }

    public Rect getCropRect() {
        if (bitmap == null)
            return null;
        return new Rect(Math.round(cropRect.left * sampleSize), Math.round(cropRect.top * sampleSize),
                Math.round(cropRect.right * sampleSize), Math.round(cropRect.bottom * sampleSize));
    }

    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null)
            return;
        cropRect.set(rect.left / (float) sampleSize, rect.top / (float) sampleSize,
                rect.right / (float) sampleSize, rect.bottom / (float) sampleSize);
        if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
            resetCropRect();
        invalidate();
    }

    public Rect getWholeImageRect() {
        if (bitmap == null)
            return null;
        return new Rect(wholeImageRect);
    }

    public int getRotatedDegrees() {
        return 0;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null)
            return null;
        Rect r = new Rect(Math.round(cropRect.left), Math.round(cropRect.top), Math.round(cropRect.right), Math.round(cropRect.bottom));
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.isEmpty())
            return null;
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    // crops, resizes to exactly reqWidth x reqHeight, writes to saveUri, reports to the listener from the message queue
    public void saveCroppedImageAsync(Uri saveUri, Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality,
                                      int reqWidth, int reqHeight, RequestSizeOptions options) {
        Exception error = null;
        try {
            Bitmap cropped = getCroppedImage();
            if (cropped == null)
                throw new IllegalStateException("No image to crop");
            if (options == RequestSizeOptions.RESIZE_EXACT && reqWidth > 0 && reqHeight > 0)
                cropped = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
            try (OutputStream out = "file".equals(saveUri.getScheme())
                    ? new FileOutputStream(new File(saveUri.getPath()))
                    : getContext().getContentResolver().openOutputStream(saveUri)) {
                if (!cropped.compress(saveCompressFormat, saveCompressQuality, out))
                    throw new IOException("Cannot write " + saveUri);
            }
        } catch (Exception e) {
            error = e;
        }
        final CropResult result = new CropResult(error);
        handler.post(() -> {
            if (cropImageCompleteListener != null)
                cropImageCompleteListener.onCropImageComplete(this, result);
        });
    }

    private InputStream openInput(Uri uri) throws IOException {
        return "file".equals(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath()))
                : getContext().getContentResolver().openInputStream(uri);
    }

    private float imageScale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        float scale = imageScale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF image = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        RectF window = new RectF(left + cropRect.left * scale, top + cropRect.top * scale,
                left + cropRect.right * scale, top + cropRect.bottom * scale);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, image, paint);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, window.top, paint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        if (cropShape == CropShape.OVAL)
            canvas.drawOval(window, paint);
        else
            canvas.drawRect(window, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float scale = imageScale();
                float dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, (event.getX() - lastX) / scale));
                float dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, (event.getY() - lastY) / scale));
                cropRect.offset(dx, dy);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (cropOverlayReleasedListener != null)
                    cropOverlayReleasedListener.onCropOverlayReleased(getCropRect());
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
