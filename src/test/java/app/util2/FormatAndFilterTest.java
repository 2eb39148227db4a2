package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.util.Size;

import com.squareup.moshi.Moshi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipFile;

import display.LineLimitFilter;

@RunWith(RobolectricTestRunner.class)
public class FormatAndFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void formatsTimesSizesAndParsesMetadata() {
        StringBuilder buffer = new StringBuilder();
        assertEquals("01:05.3", FormatUtil.formatTime(65_350, buffer));
        assertEquals("1:01:05", FormatUtil.formatDuration(3_665_000, null));
        assertEquals("999 B", FormatUtil.formatSize(999));
        assertEquals("1.5 MB", FormatUtil.formatSize(1_500_000, true));
        assertEquals("1.0 KiB", FormatUtil.formatSize(1024, false));
        assertEquals(12_345L, FormatUtil.parseDuration("12345"));
        assertEquals(0L, FormatUtil.parseDuration(null));
        assertEquals(90, FormatUtil.parseInt(" 90 "));
        assertEquals(0, FormatUtil.parseInt("n/a"));
    }

    @Test
    public void writesTheProjectJsonAsTheEntryOfAZip() throws Exception {
        File zip = new File(folder.getRoot(), "support.zip");
        assertTrue(FormatUtil.writeTextFile("{\"id\":\"p1\"}", "p1.json", zip.getPath()));
        try (ZipFile file = new ZipFile(zip)) {
            byte[] body = file.getInputStream(file.getEntry("p1.json")).readAllBytes();
            assertEquals("{\"id\":\"p1\"}", new String(body, StandardCharsets.UTF_8));
        }
        assertFalse(FormatUtil.writeTextFile("{}", "p1.json", new File(folder.getRoot(), "none/x.zip").getPath()));
    }

    private static Editable field(InputFilter... filters) {
        Editable text = new SpannableStringBuilder();
        text.setFilters(filters);
        return text;
    }

    @Test
    public void inputFiltersDropWhatTheFieldsRefuse() {
        Editable title = field(new CharacterFilter());
        title.append("Sun \u2600\uFE0F day \uD83D\uDE00!\n2\u0007");
        assertEquals("Sun  day !\n2", title.toString());

        Editable tags = field(new TagFilter(), new CharacterFilter());
        tags.append("#run, trail-2; ok!");
        assertEquals("#run, trail-2 ok", tags.toString());

        Editable speech = field(new LineLimitFilter(2));
        speech.append("one\ntwo\nthree");
        assertEquals("one\ntwo", speech.toString());
        speech.append("\nmore");
        speech.append(" more");
        assertEquals("one\ntwo more", speech.toString());
    }

    @Test
    public void readsServerConfigValuesWithDefaults() throws Exception {
        Map<String, Object> config = new Moshi.Builder().build().adapter(Map.class)
                .fromJson("{\"lines\":2,\"uppercase\":true,\"font_size_values\":[32,48],\"effects\":[\"sepia\"],"
                        + "\"text_color\":7,\"font_size\":\"big\"}");
        assertEquals(2, ConfigMapReader.getInt(config, "lines", 1));
        assertEquals(48, ConfigMapReader.getInt(config, "font_size", 48));
        assertTrue(ConfigMapReader.getBoolean(config, "uppercase", false));
        assertArrayEquals(new int[]{32, 48}, ConfigMapReader.getIntArray(config, "font_size_values", null));
        assertArrayEquals(new String[]{"sepia"}, ConfigMapReader.getStringArray(config, "effects", null));
        assertEquals("#ffffff", ConfigMapReader.getString(config, "text_color", "#ffffff"));
        assertEquals(3, ConfigMapReader.getInt(null, "lines", 3));
    }

    @Test
    public void overlayGeometryKeepsOnlyWhatDiffersFromDefaults() {
        Point origin = new Point(0, 0);
        Size thumbnail = new Size(100, 100);
        String position = BundleUtils.diffPoint(new Point(30, 40), origin);
        assertEquals(new Point(30, 40), BundleUtils.getPoint(position, origin));
        assertEquals(null, BundleUtils.diffPoint(new Point(0, 0), origin));
        assertEquals(origin, BundleUtils.getPoint("broken", origin));
        assertEquals(new Size(320, 180), BundleUtils.getSize(BundleUtils.diffSize(new Size(320, 180), thumbnail), thumbnail));
        assertEquals(thumbnail, BundleUtils.getSize(null, thumbnail));
    }
}
