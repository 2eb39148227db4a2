package com.weldavia.mediacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.TextureView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Project;
import com.weldavia.editor.EditorPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.callbacks.PlaybackCallback;
import app.index.ProjectIndex;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Long> times = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private String image(String name, int width, int height) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private EditorPlayer open(String trackVideo) throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Context context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        Project project = ProjectIndex.create(app, "test").loadProject("{\"id\":\"p\",\"title\":\"t\",\"version\":2,\"trackVideo\":[" + trackVideo + "]}");
        EditorPlayer player = new EditorPlayer(context, null);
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
        TextureView view = player.findViewById(R.id.video_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        player.setProject(project, 0);
        for (int i = 0; i < 100 && !player.isReady(); i++) {
            idle(10);
        }
        return player;
    }

    private static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playAdvancesAndCompletes() throws IOException {
        EditorPlayer player = open("{\"type\":1,\"path\":\"" + image("a.png", 32, 32) + "\",\"duration\":1000},"
                + "{\"type\":1,\"path\":\"" + image("b.png", 64, 16) + "\",\"duration\":1000}");
        assertTrue(player.isReady());
        player.play();
        for (int i = 0; i < 400 && !events.contains("complete"); i++) {
            idle(10);
        }
        System.out.println("events " + events + " times " + times);
        assertTrue(events.contains("complete"));
    }
}
