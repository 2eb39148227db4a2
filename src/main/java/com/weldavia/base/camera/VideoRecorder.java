/*
 * Implements Recorder for video files. createOutputFile picks a timestamped .mp4 path in the
 * public Pictures directory. cancel deletes that file and clears the path, and captured frames are
 * counted until cancel is called. The other Recorder methods return fixed values or do nothing.
 */
package com.weldavia.base.camera;

import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class VideoRecorder implements Recorder
{

    protected String outputPath;
    protected boolean cancelled = false;
    protected Location location = null;
    protected int shotCount = 0;
    /**
     * Defaults to Integer.MAX_VALUE; nothing in this class lowers it.
     */
    protected int maxDuration = Integer.MAX_VALUE;

    /**
     * Returns null unless external storage is mounted, and creates the directory when it does not
     * exist yet.
     */
    private File getOutputDirectory()
    {
        File dir =  null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists())
            {
                dir.mkdir();
            }
        }
        return dir;
    }

    @Override
    public void setLocation(Location loc)
    {
        location = loc;
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void onFrameCaptured(boolean success, Map<String, String> params)
    {
        // Frames reported after cancel are not counted; createOutputFile clears the flag again.
        if (!cancelled) shotCount++;
    }

    @Override
    public String getOutputPath()
    {
        return outputPath;
    }


    @Override
    public int getShotCount()
    {
        return shotCount;
    }

    @Override
    public String convertFrame(byte[] frame)
    {
        return null;
    }

    @Override
    public int getMaxDuration()
    {
        return maxDuration;
    }

    @Override
    public String getTitle()
    {
        return "Video";
    }

    @Override
    public void cancel()
    {
        cancelled = true;
        try
        {
            // The catch also absorbs the NullPointerException from new File(null) when there is no
            // output path.
            new File(outputPath).delete();
        }
        catch (Exception ignored)
        {

        }
        outputPath = null;
    }

    @Override
    public String createOutputFile()
    {
        File destination = getOutputDirectory();
        // Cleared first, so unmounted storage gives null rather than an older path. The name
        // follows VID_yyyyMMdd_HHmmss.mp4 in the default locale, so two files created within the
        // same second get the same path.
        outputPath = null;

        if (destination != null)
        {
            String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            outputPath = new File(destination.getPath() + File.separator + "VID_" + dateString + ".mp4").getAbsolutePath();
            cancelled = false;
        }
        return outputPath;
    }

    @Override
    public void setMaxFileSize(long size)
    {

    }
}
