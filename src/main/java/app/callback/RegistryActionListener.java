package app.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The host of a recording day's screens (ActivityRegistry): the selected records to upload or to edit, and the end
 * of an upload request.
 */
public interface RegistryActionListener {
    void showUpload(String registryId, ArrayList recordIds, int size);

    void openEditor(List records);

    void onUploadFinished(int count, int uploaded);
}
