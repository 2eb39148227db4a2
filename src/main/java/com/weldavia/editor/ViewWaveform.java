package com.weldavia.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import app.log.Log2;
import app.media.MediaUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// The waveform of an audio file (or of the samples being recorded): one peak per 20 ms, drawn across the width
public class ViewWaveform extends View {
    private static final String TAG = "ViewWaveform";
    private static final int PEAKS_PER_SECOND = 50;

    private final Paint paint = new Paint();
    private float[] peaks = new float[64];
    private int count;
    private int mode;
    private String path;

    public ViewWaveform(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(200, 255, 255, 255));
        paint.setStrokeWidth(1f);
    }

    // Decodes the file in the background, then draws its peaks
    public void load(Context context, String path) {
        this.mode = 0;
        this.path = path;
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Peaks result = new Peaks();
            try {
                readPeaks(appContext, path, result);
            } catch (Exception e) {
                Log2.warn(TAG, "no waveform for " + path + ": " + e);
            }
            post(() -> {
                if (path.equals(this.path)) {
                    peaks = result.values;
                    count = result.count;
                    invalidate();
                }
            });
        }).start();
    }

    // 1: the peaks come from setSamples while recording
    public void setMode(int mode) {
        this.mode = mode;
        this.path = null;
        this.count = 0;
        invalidate();
    }

    // One peak for a buffer of 16-bit PCM samples
    public void setSamples(byte[] samples) {
        Peaks live = new Peaks();
        live.values = peaks;
        live.count = count;
        live.add(peakOf(ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN), samples.length / 2));
        peaks = live.values;
        count = live.count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        if (count == 0 || width == 0)
            return;
        for (int x = 0; x < width; x++) {
            float peak = peaks[(int) ((long) x * count / width)];
            canvas.drawLine(x, middle - peak * middle, x, middle + peak * middle, paint);
        }
    }

    private static float peakOf(ByteBuffer pcm, int samples) {
        int max = 0;
        for (int i = 0; i < samples; i++)
            max = Math.max(max, Math.abs(pcm.getShort()));
        return max / 32768f;
    }

    private static void readPeaks(Context context, String path, Peaks result) throws IOException {
        try (InputStream in = MediaUtil.isLocalFile(path) ? new FileInputStream(path)
                : context.getContentResolver().openInputStream(Uri.parse(path))) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[12];
            data.readFully(header);
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                decodePeaks(context, path, result);
                return;
            }
            readWavPeaks(data, result);
        }
    }

    // 16-bit PCM WAV: the chunks up to "data", then its samples
    private static void readWavPeaks(DataInputStream data, Peaks result) throws IOException {
        int channels = 2, rate = 44100;
        byte[] chunkHeader = new byte[8];
        while (true) {
            data.readFully(chunkHeader);
            ByteBuffer header = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunkHeader, 0, 4, "US-ASCII");
            int size = header.getInt(4);
            if ("data".equals(id))
                break;
            byte[] chunk = new byte[size];
            data.readFully(chunk);
            if ("fmt ".equals(id)) {
                ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                channels = fmt.getShort(2);
                rate = fmt.getInt(4);
            }
        }
        byte[] window = new byte[rate / PEAKS_PER_SECOND * channels * 2];
        int read;
        while ((read = data.read(window)) > 0) {
            while (read < window.length) {
                int more = data.read(window, read, window.length - read);
                if (more <= 0)
                    break;
                read += more;
            }
            result.add(peakOf(ByteBuffer.wrap(window, 0, read).order(ByteOrder.LITTLE_ENDIAN), read / 2));
        }
    }

    // Other formats: the platform's decoder gives 16-bit PCM
    private static void decodePeaks(Context context, String path, Peaks result) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            if (MediaUtil.isLocalFile(path))
                extractor.setDataSource(path);
            else
                extractor.setDataSource(context, Uri.parse(path), null);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null)
                return;
            int window = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / PEAKS_PER_SECOND
                    * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int max = 0, samples = 0;
            while (true) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                        inputDone = size < 0;
                        decoder.queueInputBuffer(inIndex, 0, Math.max(size, 0), extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (outIndex >= 0) {
                    ByteBuffer pcm = decoder.getOutputBuffer(outIndex).order(ByteOrder.LITTLE_ENDIAN);
                    pcm.position(info.offset);
                    for (int i = 0; i < info.size / 2; i++) {
                        max = Math.max(max, Math.abs(pcm.getShort()));
                        if (++samples == window) {
                            result.add(max / 32768f);
                            max = samples = 0;
                        }
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
        } finally {
            if (decoder != null)
                decoder.release();
            extractor.release();
        }
    }

    private static class Peaks {
        float[] values = new float[64];
        int count;

        void add(float peak) {
            if (count == values.length)
                values = Arrays.copyOf(values, count * 2);
            values[count++] = peak;
        }
    }
}
