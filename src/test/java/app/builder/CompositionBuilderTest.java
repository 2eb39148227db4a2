package app.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.weldavia.archive.project.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import api.ShaderParam;
import app.index.ProjectIndex;
import app.model.BaseEffect;
import app.model.EffectTarget;
import composition.AudioItem;
import geometry.Bounds;
import geometry.Dimension;
import geometry.TimeRange;
import geometry.Unit;
import geometry.Units;
import geometry.Vector2;
import keyframes.CompositionImpl;
import keyframes.ImageClip;
import keyframes.TextClip;
import keyframes.VideoClip;
import model.Composition;
import timeline.TimelineClip;

/** Builds the composition of a project: two trimmed videos with a transition, a Ken Burns image, a text, music. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompositionBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private Project project;
    private Composition composition;

    private String video(String name, long durationMs) throws IOException {
        String path = folder.newFile(name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return path;
    }

    private String image(String name, int width, int height) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Before
    public void build() throws IOException {
        context = RuntimeEnvironment.getApplication();
        String json = "{\"id\":\"p\",\"title\":\"t\",\"version\":2,"
                + "\"trackVideo\":["
                + "{\"type\":0,\"path\":\"" + video("a.mp4", 8000) + "\",\"duration\":8000,\"cutIn\":1000,\"cutOut\":6000,"
                + "\"transition\":\"CrossZoom\",\"volume\":80},"
                + "{\"type\":0,\"path\":\"" + video("b.mp4", 6000) + "\",\"duration\":6000,\"markIn\":500,\"markOut\":4500,"
                + "\"transition\":\"NullTransition\"},"
                + "{\"type\":1,\"path\":\"" + image("c.png", 32, 32) + "\",\"duration\":3000,\"zoom\":1,\"intensity\":1}],"
                + "\"subtitles\":[{\"type\":5,\"from\":2000,\"to\":6000,\"text\":\"Hello\",\"textSize\":18,\"textColor\":-256,\"alignment\":1}],"
                + "\"filters\":[{\"type\":3,\"from\":0,\"to\":12000,\"name\":\"Brightness\",\"intensity\":50}],"
                + "\"audios\":[{\"type\":7,\"path\":\"" + video("music.m4a", 20000) + "\",\"from\":1000,\"to\":9000,\"duration\":20000,"
                + "\"markIn\":2000,\"markOut\":10000,\"volume\":60,\"weight\":100}],"
                + "\"logo\":{\"path\":\"" + image("logo.png", 64, 32) + "\",\"alignment\":1,\"dimension\":0,\"shape\":0,\"prerolled\":true}}";
        project = ProjectIndex.create(context, "test").loadProject(json);
        ProjectIndex.getInstance().release();
        composition = CompositionBuilder.buildComposition(project, context);
    }

    private static void assertRange(long startMs, long endMs, TimeRange range) {
        assertEquals(startMs * 1000, range.getStart());
        assertEquals(endMs * 1000, range.getEnd());
    }

    private static void assertBounds(float x, float y, float width, float height, Object bounds) {
        Bounds b = (Bounds) bounds;
        assertEquals(x, b.x, 1e-4f);
        assertEquals(y, b.y, 1e-4f);
        assertEquals(width, b.width, 1e-4f);
        assertEquals(height, b.height, 1e-4f);
    }

    @Test
    public void clipsFollowEachOtherTrimmedAsInTheProject() {
        List track = composition.getVideoTrack();
        assertEquals(3, track.size());
        assertEquals(track, composition.getAudioTrackView());
        VideoClip a = (VideoClip) track.get(0);
        VideoClip b = (VideoClip) track.get(1);
        ImageClip c = (ImageClip) track.get(2);
        assertSame(project.getMedia(0), a.getSource());
        assertSame(project.getMedia(2), c.getSource());

        // the part of each file that plays, and the clip's length on the timeline
        assertRange(1000, 6000, a.getTimeRange());
        assertRange(500, 4500, b.getTimeRange());
        assertEquals(5000, a.getDuration());
        assertEquals(4000, b.getDuration());
        assertEquals(3000, c.getDuration());
        // clips play one after the other: a [0, 5 s), b [5 s, 9 s), c [9 s, 12 s)
        assertEquals(project.getDuration(), ((CompositionImpl) composition).computeDuration());
        assertEquals(12000, project.getDuration());
        // the clip's volume (80 %) is kept as its gain
        assertEquals(0.8f, a.getSpeed(), 1e-6f);
        assertEquals(1f, b.getSpeed(), 1e-6f);

        // the transition out of a overlaps the cut at 5 s by its time before and after
        assertEquals("CrossZoom", a.getEffect().getName());
        long cutUs = a.getDuration() * 1000;
        assertEquals(4500000, cutUs - a.getEffect().getStartTime());
        assertEquals(5500000, cutUs + a.getEffect().getEndTime());
        assertNull(b.getEffect());
    }

    @Test
    public void layersAndOverlaysKeepTheirOrderAndTiming() {
        List<AudioItem> audio = composition.getAudioOverlays();
        assertEquals(1, audio.size());
        AudioItem music = audio.get(0);
        assertEquals(2, music.getIndex());
        assertEquals(1000, music.getTimeOffset());
        assertRange(2000, 10000, music.getTimeRange());
        assertEquals(8000, music.getDuration());
        assertEquals(0.6f, ((VideoClip) music).getSpeed(), 1e-6f);

        // the text first, then the logo above it
        List<BaseEffect> overlays = composition.getOverlays();
        assertEquals(2, overlays.size());
        TextClip text = (TextClip) overlays.get(0);
        assertEquals("Hello", text.getText());
        assertRange(2000, 6000, text.getTimeRange());
        assertEquals(-256, text.getFillColor().valueAt(0));
        assertTrue(overlays.get(1) instanceof EffectTarget);
        assertSame(project.getLogo(), overlays.get(1).getSource());

        TimelineClip filter = composition.getEffectList().get(0);
        assertEquals("Brightness", filter.getName());
        assertRange(0, 12000, filter.getTimeRange());
    }

    @Test
    public void keyframesInterpolateBetweenKeys() {
        // Ken Burns zoom to the centre over the image's 3 s: a rect track from the full frame to 90 %
        ImageClip c = (ImageClip) composition.getVideoTrack().get(2);
        assertBounds(0, 0, 100, 100, c.getTransform().valueAt(0));
        assertBounds(2.5f, 2.5f, 95, 95, c.getTransform().valueAt(1500));
        assertBounds(5, 5, 90, 90, c.getTransform().valueAt(3000));
        assertBounds(5, 5, 90, 90, c.getTransform().valueAt(4000));

        // the filter's intensity parameter, read from its shader, set from the project's 50 %
        ShaderParam brightness = (ShaderParam) composition.getEffectList().get(0).getParameters().get(0);
        assertEquals("brightness", ((TimelineClip.NamedParam) brightness).getName());
        assertEquals(1.05f, (Float) brightness.valueAt(0), 1e-5f);
        // a filter whose range starts below zero keeps the lower half of its slider
        assertEquals(-0.5f, FilterType.findByName("Saturation").getValue(25), 1e-6f);
        brightness.addKey(2.0f, 1000);
        brightness.addKey(0.5f, 3000);
        assertEquals(1.525f, (Float) brightness.valueAt(500), 1e-5f);
        assertEquals(1.25f, (Float) brightness.valueAt(2000), 1e-5f);
        assertEquals(0.5f, (Float) brightness.valueAt(5000), 1e-6f);
    }

    @Test
    public void positionsConvertToPixelsAndGlCoordinates() {
        EffectTarget logo = (EffectTarget) composition.getOverlays().get(1);
        Vector2 canvas = new Vector2(1280, 720);
        // the logo is sized in density-independent pixels: 64 x 32 dp at xhdpi
        assertEquals(Unit.DIPX, logo.getSize().getUnit());
        Vector2 size = Units.toPixels(logo.getSize().getUnit(), (Vector2) logo.getSize().valueAt(0), canvas);
        assertEquals(128, size.x, 1e-4f);
        assertEquals(64, size.y, 1e-4f);
        Dimension position = Units.toPixelPoint(Unit.PCT, new Dimension(25, 50), canvas);
        assertEquals(320, position.x, 1e-4f);
        assertEquals(360, position.y, 1e-4f);
        // top right corner of the canvas in pixels, then in GL coordinates (y up)
        assertBounds(0.8f, 1 - 128f / 720, 0.2f, 128f / 720,
                Units.convertBounds(Unit.PX, new Bounds(1152, 0, 128, 64), canvas));
        Dimension center = Units.convertPoint(Unit.DIPX, new Dimension(320, 180), canvas);
        assertEquals(0, center.x, 1e-4f);
        assertEquals(0, center.y, 1e-4f);
    }

    @Test
    public void trimToDurationCutsOrDropsWhatRunsPastTheEnd() {
        CompositionBuilder.trimToDuration(composition, 4000);
        TextClip text = (TextClip) composition.getOverlays().get(0);
        assertRange(2000, 4000, text.getTimeRange());
        assertRange(0, 4000, composition.getEffectList().get(0).getTimeRange());
        // the music starts at 1 s: 3 s of it remain
        assertRange(2000, 5000, composition.getAudioOverlays().get(0).getTimeRange());

        CompositionBuilder.trimToDuration(composition, 1500);
        assertEquals(1, composition.getOverlays().size());
    }
}
