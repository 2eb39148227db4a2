package app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Writes a 44-byte little-endian PCM WAV header, then raw sample bytes; the two size fields stay
 * zero until finish() patches them.
 */
public class WavWriter {

    private DataOutputStream output;
    private int dataLength = 0;
    private FileOutputStream fileStream;
    private Context context;
    private final String uri;

    public WavWriter(Context context, String uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Close failures are ignored and both streams are cleared anyway, so any later write or
     * finish() needs a new start().
     */
    public void close() {
        try {
            OutputStream output = this.output;
            if (output != null) {
                output.close();
            }
        } catch (final IOException ignore) {}
        this.output = null;
        fileStream = null;
    }

    // Patches the RIFF chunk size (offset 4) and the data chunk size (offset 40), then closes
    public void finish() throws IOException {
        // DataOutputStream writes straight through to fileStream, so moving the shared channel
        // position picks where the next writeInt lands.
        FileChannel fc = fileStream.getChannel();
        fc.position(4);
        // RIFF size is everything after its own 8 bytes: "WAVE" (4) + fmt chunk (24) + data header
        // (8) + samples = 36 + dataLength.
        output.writeInt(Integer.reverseBytes(dataLength + 36));
        fc.position(40);
        output.writeInt(Integer.reverseBytes(dataLength));
        close();
    }

    // Opens the target and writes a 16-bit PCM header whose sizes are patched later by finish()
    public void start(int channelConfig, int rate) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "rw");
        fileStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        output = new DataOutputStream(fileStream);

        output.writeBytes("RIFF"); // riff chunkid
        // Placeholders at offsets 4 and 40; writeInt is big-endian, so real sizes are
        // byte-reversed in finish().
        output.writeInt(0); // chunk size (36 + data length)
        output.writeBytes("WAVE"); // format
        output.writeBytes("fmt "); // sub-chunk id
        output.writeInt(Integer.reverseBytes(16)); // sub-chunk size
        output.writeShort(Short.reverseBytes((short) 1)); // audio format (PCM)
        output.writeShort(Short.reverseBytes((short) channelConfig)); // number of channels
        output.writeInt(Integer.reverseBytes(rate)); // sample rate
        // For example, 44100 Hz with 2 channels gives 176400 bytes per second and a block align of
        // 4.
        output.writeInt(Integer.reverseBytes(rate * channelConfig * 16 / 8)); // byte rate (sample rate * block align)
        output.writeShort(Short.reverseBytes((short) (channelConfig * 16 / 8))); // block align (nbr channel * bytes per sample)
        output.writeShort(Short.reverseBytes((short) 16)); // bits per sample
        output.writeBytes("data"); // sub-chunk id
        output.writeInt(0); // sub-chunk size (data length)
        dataLength = 0;
    }

    public void writeData(final byte[] data, int offset, int length) throws IOException {
        output.write(data, offset, length);
        dataLength += length;
    }

}
