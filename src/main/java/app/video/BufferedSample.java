/*
 * Wraps a codec output sample and keeps a media decoder alive for as long as the sample is held.
 * The constructor takes one decoder reference, and release gives it back.
 */
package app.video;

public class BufferedSample extends BufferSample {
    private MediaDecoder decoder;

    public BufferedSample(MediaDecoder decoder, CodecWrapper.OutputSample sample) {
        super(sample);
        decoder.retain();
        this.decoder = decoder;
    }

    @Override
    public int release(boolean render) {
        int result = super.release(render);
        // Any result other than -1 from the base release gives back the decoder reference taken in
        // the constructor.
        if(result != -1) {
            decoder.release();
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + " idx:" + getIndex() + " size:" + getBufferInfo().size + " pts:" + getBufferInfo().presentationTimeUs/1E6 + " flags:" + getBufferInfo().flags;
    }
}
