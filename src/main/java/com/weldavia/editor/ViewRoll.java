/*
 * A horizontal strip of thumbnails for a video range. setSource spreads 24 timestamps evenly over
 * the range, a background thread pulls frames at those times with MediaMetadataRetriever and
 * scales them, and onDraw lays the loaded frames side by side. The zoom level selects every third,
 * second or single slot, so 8, 12 or 24 thumbnails load, and frames already loaded are kept when
 * zoom changes. setSource and onDetachedFromWindow clear the loading flag to stop the loop early,
 * and the synchronized methods make them wait for it before the retriever is released.
 */
package com.weldavia.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import com.feelmatic.trial.R;

import app.audio.DefaultSettings;
import app.log.Log2;
import app.util2.MediaUiUtils;
import app.media.MediaUtil;

import java.io.IOException;

public class ViewRoll extends View {
    private static boolean DEBUG = false;
    private MediaMetadataRetriever retriever;
    private Thread loaderThread;
    private boolean loading;
    private String videoPath;
    private Bitmap[] frames;
    private long[] frameTimes;
    private int frameStep;
    private int frameWidth;
    private int frameHeight;
    private int pageWidth;
    private int zoomLevel = 1;

    public ViewRoll(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Starts a loader thread once the view has a width and a path. frameWidth is fixed on the
     * first such call at width / (6 * zoom), for example 1200 / 6 = 200 at zoom 1, and is not
     * recomputed later.
     */
    private void startLoading() {
        if (getWidth() <= 0 || videoPath == null)
            return;

        if (frameWidth == 0) {
            frameWidth = getWidth() / (6 * zoomLevel);
        }

        // The thread runs stopLoading, which performs loadFrames and then clears loaderThread.
        loaderThread = new Thread(() -> stopLoading());
        loaderThread.start();
    }

    /**
     * Runs from the constructor and sets up 24 empty slots, zero timestamps and frameStep 3 /
     * zoomLevel, which is 3 at the initial zoom of 1. The load is posted so it runs after
     * construction, and startLoading returns early until there is a width and a path.
     */
    private void allocateFrames() {
        frames = new Bitmap[24];
        frameHeight = getResources().getDimensionPixelSize(R.dimen.editor_media_height);

        frameStep = 3  / zoomLevel;
        frameTimes = new long[frames.length];

        // Ensure frames are re-calculated.
        post(() -> restartLoading());
    }

    private void stopLoading() {
        loadFrames();
        loaderThread = null;
    }

    /**
     * Helper method to restart loading of frames.
     */
    private void restartLoading() {
        startLoading();
    }

    private synchronized void loadFrames() {
        loading = true;

        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
            MediaUtil.setDataSource(getContext(), retriever, videoPath);
        }

        // Step per zoom: 1 gives 3, 2 gives 2, and any other value gives 1.
        if (zoomLevel == 1) {
            frameStep = 3;
        } else if (zoomLevel == 2) {
            frameStep = 2;
        } else {
            frameStep = 1;
        }

        for (int i = 0; i < frames.length; i += frameStep) {
            // These checks between slow steps let setSource or detaching stop the loop, since both
            // clear the flag before taking the lock.
            if (!loading)
                return;

            long frameTime = frameTimes[i];
            Bitmap bitmap = frames[i];

            if (bitmap == null) {
                if (DEBUG)
                    Log2.debug("ViewRoll", "generating bitmap at " + i + " " + frameTime);

                // getFrameAtTime takes microseconds, so frameTimes hold milliseconds;
                // OPTION_CLOSEST_SYNC picks the nearest sync frame.
                bitmap = retriever.getFrameAtTime(frameTime * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (!loading)
                    return;

                if (bitmap != null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight,
                            false);
                    // createScaledBitmap may return the source itself when the sizes match, so the
                    // original is recycled only when a new bitmap was made.
                    if (scaledBitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                }

                if (!loading)
                    return;

                frames[i] = bitmap;
                postInvalidate();
            }
        }

        loading = false;
    }

    /**
     * Clearing loading first makes a running loadFrames return, and the synchronized block then
     * waits for it before freeing the retriever and emptying the slots.
     */
    public void setSource(String sourcePath, long startTime, long endTime) {
        loading = false;
        synchronized (this) {
            releaseRetriever();
            frames = new Bitmap[frames.length];
        }

        videoPath = sourcePath;

        frameTimes = new long[24];

        // Set frame times to downsample source.
        frameTimes[0] = startTime;

        // Integer division: start 0 and end 12000 give 500, so the times run 0, 500 … 11500, and
        // the last slot is one segment short of the end.
        long segmentDuration = (endTime - startTime) / frameTimes.length;

        // Calculate the rest of the frame times.
        for (int i = 1; i < frameTimes.length; i++)
            frameTimes[i] = frameTimes[i - 1] + segmentDuration;

        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        loading = false;
        releaseRetriever();

        super.onDetachedFromWindow();
    }

    private synchronized void releaseRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                // Do nothing.
            }
            retriever = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameWidth <= 0)
            return;

        // x counts drawn frames, not slots, so missing bitmaps leave no gaps: with step 3 and slot
        // 3 empty, slot 6 is drawn at x = 1.
        int x = 0;
        for (int i = 0; i < frames.length; i += frameStep) {
            Bitmap bitmap = frames[i];
            if (bitmap != null) {
                if (DEBUG)
                    Log2.debug("ViewRoll", "draw " + i + " at " + x * frameWidth + " o=" + frameStep +
                            " z=" + zoomLevel);

                canvas.drawBitmap(bitmap, x * frameWidth, 0, null);
                x++;
            }
        }
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setZoom(int zoom) {
        zoomLevel = zoom;
        // The width is pageWidth times the zoom, except that zoom 3 uses four pages, for example
        // 300 becomes 1200.
        MediaUiUtils.setViewWidth(this, pageWidth * (zoom == 3 ? 4 : zoom));
        startLoading();
    }

    public ViewRoll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        allocateFrames();
    }
}
