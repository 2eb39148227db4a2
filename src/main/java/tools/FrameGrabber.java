package tools;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.video.DecoderSession;

/** Decodes the frame of a video shown at a time into a bitmap. */
public final class FrameGrabber {
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_POLLS = 1000;

    private FrameGrabber() {
    }

    public static Bitmap decodeFrame(DecoderSession session, Size size, long timeUs) throws IOException {
        MediaExtractor extractor = session.getExtractor();
        MediaFormat format = session.getFormat();
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        codec.configure(format, null, null, 0);
        codec.start();
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            for (int i = 0; i < MAX_POLLS; i++) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (info.presentationTimeUs >= timeUs || last) {
                        Image image = codec.getOutputImage(out);
                        Bitmap bitmap = image != null ? toBitmap(image, size) : null;
                        codec.releaseOutputBuffer(out, false);
                        return bitmap;
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
            return null;
        } finally {
            codec.stop();
            codec.release();
        }
    }

    private static Bitmap toBitmap(Image image, Size size) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yBuffer.get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xFF;
                int chroma = (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride();
                int u = (uBuffer.get(chroma) & 0xFF) - 128;
                int v = (vBuffer.get((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride()) & 0xFF) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            return frame;
        }
        return Bitmap.createScaledBitmap(frame, size.getWidth(), size.getHeight(), true);
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
