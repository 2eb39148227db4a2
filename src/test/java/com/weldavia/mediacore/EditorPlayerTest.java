package com.weldavia.mediacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.Size;
import android.view.ContextThemeWrapper;

import com.feelmatic.trial.R;
import com.weldavia.editor.EditorPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.callbacks.PlaybackCallback;
import app.index.ProjectIndex;
import app.video.FrameRenderer2;

/** The preview plays a project's composition: time, seeking, transitions, the audio mix, missing media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorPlayerTest.TimedExtractor.class)
public class EditorPlayerTest {
    /** Robolectric's extractor has no sample times: these are the times of its raw 48 kHz stereo PCM. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private long bytesRead;
        private int lastRead;

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int size = super.readSampleData(buffer, offset);
            lastRead = Math.max(0, size);
            return size;
        }

        @Implementation
        @Override
        protected boolean advance() {
            bytesRead += lastRead;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            return bytesRead * 1000000L / (48000 * 4);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Long> times = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> played.write(data, 0, data.length);
    private EditorPlayer player;
    private PlayerView view;

    @After
    public void release() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        player.release();
    }

    private String image(String name, int width, int height) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A clip whose file holds only a sound: 16 bit stereo at a constant level. */
    private String sound(String name, long durationMs, short level) throws IOException {
        String path = folder.newFile(name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 48000, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        ByteBuffer data = ByteBuffer.allocate((int) (durationMs * 48 * 4)).order(ByteOrder.LITTLE_ENDIAN);
        while (data.hasRemaining()) {
            data.putShort(level);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data.array());
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return path;
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void open(String trackVideo) throws IOException {
        player = new EditorPlayer(new ContextThemeWrapper(app, app.getApplicationInfo().theme), null);
        player.addTimeListener(new PlaybackCallback() {
            @Override
            public void onTimeChanged(long timeMs) {
                times.add(timeMs);
            }

            @Override
            public void onPlaybackComplete() {
                events.add("complete");
            }

            @Override
            public void onLoaded(long initialTimeMs, long durationMs) {
                events.add("loaded " + durationMs);
            }
        });
        view = player.findViewById(R.id.video_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        player.setProject(ProjectIndex.create(app, "test").loadProject(
                "{\"id\":\"p\",\"title\":\"t\",\"version\":2,\"trackVideo\":[" + trackVideo + "]}"), 0);
        await("loaded", player::isReady);
    }

    private void seek(long timeMs) {
        player.seekTo(timeMs);
        // the frame shown at a time came at the time or up to a frame (1/30 s) before
        await("frame at " + timeMs, () -> view.currentTimeUs <= timeMs * 1000 && view.currentTimeUs > timeMs * 1000 - 33334);
    }

    private FrameRenderer2 shaderAt(long timeUs) {
        for (Object shader : view.shaders) {
            if (((FrameRenderer2) shader).getFrame().contains(timeUs)) {
                return (FrameRenderer2) shader;
            }
        }
        return null;
    }

    @Test
    public void playsToTheEndSeeksToTheClipOfTheTimeAndShowsMissingMediaAsNotFound() throws IOException {
        open("{\"type\":1,\"path\":\"" + image("a.png", 32, 32) + "\",\"duration\":1000},"
                + "{\"type\":0,\"path\":\"" + folder.getRoot() + "/gone.mp4\",\"duration\":1000}");
        assertEquals("[loaded 2000]", events.toString());

        // the frame of each clip, from the start of the clip on
        Bitmap notFound = BitmapFactory.decodeResource(app.getResources(), R.raw.media_not_found);
        seek(1500);
        assertEquals(new Size(notFound.getWidth(), notFound.getHeight()), view.frameSize);
        seek(999);
        assertEquals(new Size(32, 32), view.frameSize);
        seek(1000);
        assertEquals(new Size(notFound.getWidth(), notFound.getHeight()), view.frameSize);

        seek(0);
        player.play();
        await("completion", () -> events.contains("complete"));
        assertTrue(times.size() > 10);
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.toString(), times.get(i) >= times.get(i - 1));
        }
        assertTrue(times.toString(), times.get(times.size() - 1) >= 1950);
        assertEquals("[loaded 2000, complete]", events.toString());
    }

    @Test
    public void transitionIsActiveExactlyInItsOverlap() throws IOException {
        open("{\"type\":1,\"path\":\"" + image("a.png", 32, 32) + "\",\"duration\":1000,\"transition\":\"FadeTransition\"},"
                + "{\"type\":1,\"path\":\"" + image("b.png", 32, 32) + "\",\"duration\":1000}");
        // half a second before and after the cut at 1 s
        await("shaders", () -> shaderAt(500000) != null);
        assertNull(shaderAt(499999));
        assertTrue(shaderAt(500000).getId().contains("FadeTransition("));
        assertTrue(shaderAt(1499999).getId().contains("FadeTransition("));
        assertTrue(!shaderAt(1500000).getId().contains("FadeTransition("));
    }

    @Test
    public void audioMixAppliesEachClipsVolumeAndTheFades() throws IOException {
        ShadowAudioTrack.addAudioDataListener(recorder);
        open("{\"type\":0,\"path\":\"" + sound("a.mp4", 2000, (short) 10000) + "\",\"duration\":2000,\"volume\":80},"
                + "{\"type\":0,\"path\":\"" + sound("b.mp4", 2000, (short) 10000) + "\",\"duration\":2000,\"volume\":50}");
        player.play();
        await("completion", () -> events.contains("complete"));

        ShortBufferLevels levels = new ShortBufferLevels(played.toByteArray());
        // each clip fades in over its first second to its volume and out over its last
        assertEquals(0, levels.at(0), 50);
        assertEquals(4000, levels.at(500), 50);
        assertEquals(8000, levels.at(995), 100);
        assertEquals(4000, levels.at(1500), 50);
        assertEquals(2500, levels.at(2500), 50);
        assertEquals(5000, levels.at(2995), 100);
        assertEquals(2500, levels.at(3500), 50);
    }

    /** The left channel's level of the 48 kHz stereo sound played. */
    private static class ShortBufferLevels {
        private final ByteBuffer data;

        ShortBufferLevels(byte[] bytes) {
            data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        int at(long timeMs) {
            return data.getShort((int) (timeMs * 48 * 4));
        }
    }
}
