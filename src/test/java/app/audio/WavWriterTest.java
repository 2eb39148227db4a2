package app.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;


import com.feelmatic.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WavWriterTest {

    @Test
    public void writesPcmHeaderWithPatchedSizes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the app's resources come from the aapt-built apk
        assertEquals("Feelmatic", context.getString(R.string.app_name));

        File file = new File(context.getFilesDir(), "voice.wav");
        WavWriter writer = new WavWriter(context, Uri.fromFile(file).toString());
        writer.start(2, 44100);
        writer.writeData(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, 6);
        writer.finish();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 6, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(36 + 6, wav.getInt(4));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(44100 * 2 * 2, wav.getInt(28));
        assertEquals(6, wav.getInt(40));
        assertEquals(3, wav.get(44));
    }
}
