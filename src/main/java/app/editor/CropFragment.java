/*
 * Shows an image in a crop view and reports the cropped result to a registered CropCallback after
 * the user stops adjusting. After an image loads successfully, and after each release of the crop
 * overlay, scheduleRelease reposts a single delayed task on the view's handler, so a quick series
 * of releases yields one update. The aspect ratio is kept in fields so it can be set before the
 * view exists and reapplied in onViewCreated. onAttach asks the callback for a ratio.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

import app.fragments.BaseImageFragment;
import app.log.Log2;

import java.io.File;

public class CropFragment extends BaseImageFragment implements CropImageView.OnSetCropOverlayReleasedListener {

    /**
     * Delay between the last trigger and the crop update. It is static and non-final, so a change
     * affects every instance.
     */
    public static long DEFAULT_DELAY_MS = 350;

    private Runnable releaseRunnable;
    private CropCallback callback;

    /**
     * A zero on either axis means a free ratio: setAspectRatio then clears the view's ratio
     * instead of fixing one.
     */
    private int aspectX = 0, aspectY = 0;

    public static CropFragment newInstance(Bundle args) {
        CropFragment fragment = new CropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removing before posting debounces the update: releases 100 ms apart produce one callback
     * DEFAULT_DELAY_MS after the last one. Nothing is posted when no callback is set or the view
     * has no handler, for example while it is detached.
     */
    private void scheduleRelease() {
        if (callback != null) {
            Handler h = cropImageView.getHandler();
            if (h != null) {
                h.removeCallbacks(releaseRunnable);
                h.postDelayed(releaseRunnable, DEFAULT_DELAY_MS);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri u, Exception e) {
        super.onSetImageUriComplete(view, u, e);
        // The release listener is only registered after a successful load, so a failed load
        // produces no crop updates.
        if (e == null) {
            cropImageView.setOnSetCropOverlayReleasedListener(this);
            scheduleRelease();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This only reaches the host if setCallback ran before the fragment attached.
        if (callback != null)
            callback.onAspectRatioRequested();
    }

    /**
     * The values are stored even when cropImageView is null, so onViewCreated can apply them
     * later.
     */
    protected void setAspectRatio(int x, int y) {
        Log2.debug("FragmentOverlayCrop", "setAspectRatio " + x + " " + y);

        aspectX = x;
        aspectY = y;
        if (cropImageView != null) {
            if (x == 0 || y == 0)
                cropImageView.clearAspectRatio();
            else
                cropImageView.setAspectRatio(x, y);
            cropImageView.resetCropRect();
        }
    }

    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }

    protected void setImagePath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        cropImageView.setImageUriAsync(uri);
    }

    @Override
    public void onCropOverlayReleased(Rect rect) {
        Log2.debug("FragmentOverlayCrop", "onCropOverlayReleased " + System.currentTimeMillis());
        scheduleRelease();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log2.debug("FragmentOverlayCrop", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        loading = false;
        setupCropView();
        // Applies a ratio that was requested before the view existed.
        setAspectRatio(aspectX, aspectY);

        releaseRunnable = new Runnable() {
            @Override
            public void run() {
                // getCroppedImage runs when the delayed task fires, so it reflects the overlay as
                // it was at the last release. The third argument is getOutputPath().
                callback.onCropUpdated(imagePath, cropImageView.getCroppedImage(), getOutputPath());
            }
        };

    }

    /**
     * onAspectRatioRequested fires from onAttach. onCropUpdated fires from the debounced release
     * task.
     */
    public interface CropCallback {

        void onAspectRatioRequested();

        void onCropUpdated(String inputPath, Bitmap croppedBitmap, String outputPath);

    }
}
