package app.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.weldavia.archive.Record;
import com.weldavia.archive.Registry;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Project;
import com.weldavia.shared.client.transfer.Upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// The per-user JSON stores, opened as AppBootstrap.startSession opens them: what is saved comes back after a reload.
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void projectComesBackWithItsAssetsAndIsRemovedById() {
        ProjectIndex index = ProjectIndex.create(context, "u1");
        Project project = index.createProject("Trip");
        project.addVideo("/media/a.mp4", 1000, 4000);
        project.addAsset(new Lottie("pulse", 500, 1500));
        project.save();
        Project other = index.createProject("Other");
        assertNotEquals(project.getId(), other.getId());

        index.release();
        index = ProjectIndex.create(context, "u1");
        assertEquals(2, index.getItems().size());
        Project loaded = (Project) index.findById(project.getId());
        assertEquals("Trip", loaded.getTitle());
        assertEquals(4000, loaded.getMedia(0).getDuration());
        // the asset adapter gives each asset back its own class
        Lottie lottie = (Lottie) loaded.getSubtitles().get(0);
        assertEquals("pulse", lottie.getName());
        assertEquals(1500, lottie.getTo());

        index.removeById(project.getId());
        assertNull(index.findById(project.getId()));
        assertFalse(new File(context.getFilesDir(), "u1/projects/" + project.getId() + ".json").exists());
        index.release();
        index = ProjectIndex.create(context, "u1");
        assertNull(index.findById(project.getId()));
        assertNotNull(index.findById(other.getId()));
        index.release();
    }

    @Test
    public void recordingDayKeepsItsRecordsAndTheirUpload() {
        RecordIndex index = RecordIndex.create(context, "u1");
        Registry day = index.getTodayRegistry(true);
        Record record = day.createRecord("/media/r.mp4", 5000, null);
        Upload upload = (Upload) record.getTransfer();
        // the session the server opened is saved through the record's day
        record.complete("/upload/v1", "v1");
        record.save();

        index.release();
        index = RecordIndex.create(context, "u1");
        assertEquals(1, index.getTodayCount());
        Registry loaded = index.getTodayRegistry(false);
        assertEquals(day.getId(), loaded.getId());
        Record again = (Record) loaded.getTransfers().get(0);
        // a record is known by its creation time, not by its duration
        assertEquals(record.getId(), again.getId());
        assertEquals(5000, again.getDuration());
        assertEquals("/media/r.mp4", again.getUri());
        assertEquals(upload.getState(), again.getParent().getState());
        assertEquals("/upload/v1", again.getUrl());
        assertEquals("v1", again.getSessionId());
        index.release();

        // another user's store does not see it
        index = RecordIndex.create(context, "u2");
        assertNull(index.getTodayRegistry(false));
        index.release();
    }
}
