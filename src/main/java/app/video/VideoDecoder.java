package app.video;

import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/** Decodes video into a texture: its output samples render into the texture when released with a transform. */
public class VideoDecoder extends MediaDecoder {
    private final RefCountedSurfaceSource surfaceSource;
    private TextureSurface texture;
    private Surface surface;

    public VideoDecoder(String name, MediaFormat format, RefCountedSurfaceSource surfaceSource) {
        super(name, format);
        this.surfaceSource = surfaceSource;
        surfaceSource.retain();
    }

    @Override
    protected CodecWrapper createCodec(MediaFormat format, CodecWrapper.CodecListener callback) throws IOException {
        texture = surfaceSource.createTexture();
        surface = texture.createSurface();
        CodecWrapper codec = CodecWrapper.createDecoder(GlDebug.getMimeType(format), callback, trace);
        codec.setName(getCodecName());
        codec.configure(format, surface);
        codec.start();
        return codec;
    }

    @Override
    protected BufferedSample wrapOutput(CodecWrapper.OutputSample sample) {
        return new VideoSample(sample);
    }

    @Override
    protected void destroy() {
        super.destroy();
        if (surface != null) {
            surface.release();
            texture.release();
        }
        surfaceSource.release();
    }

    private class VideoSample extends BufferedSample implements TextureSample {
        private final TextureSurface target = texture;

        VideoSample(CodecWrapper.OutputSample sample) {
            super(VideoDecoder.this, sample);
        }

        @Override
        public Object getAttachment(Class type) {
            return type == TextureSample.class ? this : super.getAttachment(type);
        }

        @Override
        public int releaseWithTransform(float[] matrix) {
            target.addFrame();
            int result = release(true);
            if (result != 0) {
                return result;
            }
            if (!target.awaitFrame()) {
                return -4;
            }
            target.updateTexImage(matrix);
            return 0;
        }

        @Override
        public TextureReference getTarget() {
            return target;
        }

        @Override
        public MediaFormat getFormat() {
            return getOutputFormat();
        }
    }
}
