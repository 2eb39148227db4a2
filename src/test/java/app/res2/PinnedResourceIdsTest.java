package app.res2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void numericIdsReachTheirResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ActivityPrincipal plays the background video through this very URI
        byte[] head = new byte[8];
        try (InputStream in = context.getContentResolver().openInputStream(
                Uri.parse("android.resource://" + context.getPackageName() + "/2131820549"))) {
            assertEquals(8, in.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));

        XmlResourceParser screen = context.getResources().getXml(ResourceIdRange.generalPreferences);
        while (screen.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("PreferenceScreen", screen.getName());
    }
}
