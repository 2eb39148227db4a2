/*
 * Declares an output sink for captured media: it creates and names the output file, counts
 * captured frames and can be cancelled.
 */
package com.weldavia.base.camera;

import android.location.Location;

import java.util.Map;

public interface Recorder
{

    void setLocation(Location location);

    void reset();

    void onFrameCaptured(boolean success, Map<String, String> exif);

    String getOutputPath();

    int getShotCount();

    String convertFrame(byte[] data);

    int getMaxDuration();

    String getTitle();

    void cancel();

    String createOutputFile();

    void setMaxFileSize(long maxBytes);

    /**
     * Request and response pair used with the host: VideoPreviewDialog calls request on its host
     * and shows the message as a toast when success is false.
     */
    interface ResultCallback
    {

        void onResult(boolean success, Object result, String message);
    }

    interface ResultRequester
    {

        void request(ResultCallback callback);
    }
}
