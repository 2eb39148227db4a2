/*
 * Collects upload details for chosen records of a registry and queues the ones not yet
 * transferred. The arguments "registry_id", "record_ids" and "size" fill a summary, and the form's
 * title starts as the registry's date. A category picked elsewhere comes back through
 * onActivityResult under request code 1256. When the button is tapped, startUpload validates the
 * form, gives each queued record an Info whose title ends in a "#n" suffix, adds it to the
 * Transferrer, and reports the requested and queued counts to the host listener.
 */
package app.archive;

import app.delegate.MetadataForm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;

import com.weldavia.archive.Info;
import com.weldavia.archive.Record;
import com.weldavia.archive.Registry;
import com.weldavia.client.transfer.Transferrer;

import app.callback.RegistryActionListener;

import app.index.RecordIndex;
import app.util2.MediaUiUtils;
import app.util2.TransferUtils;
import app.ui.ViewUtils;

import java.util.List;

public class UploadFragment extends Fragment {

    /**
     * Set in onAttach only when the host implements RegistryActionListener. It receives
     * onUploadFinished.
     */
    private RegistryActionListener listener;
    /**
     * Metadata form with the privacy, tags and destination parts hidden. It validates input and
     * builds the Info given to each queued record.
     */
    private MetadataForm uploader;
    private TextView summaryText;
    private Button uploadButton;

    public static UploadFragment newInstance(Bundle arguments) {
        UploadFragment fragment = new UploadFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        summaryText = (TextView) view.findViewById(R.id.text_summary);
        uploadButton = (Button) view.findViewById(R.id.button_upload);

        uploader = new MetadataForm(this);
        uploader.hidePrivacy();
        uploader.hideTagsLayout();
        uploader.hideDestination();
        uploader.clear();
        Bundle arguments = getArguments();

        List<String> recordIds = arguments.getStringArrayList("record_ids");
        String registryId = arguments.getString("registry_id");
        // totalCount is how many items were selected, and uploadCount is how many ids were passed.
        // Both go into the summary string.
        int totalCount = arguments.getInt("size", 0);
        int uploadCount = (recordIds != null) ? recordIds.size() : 0;
        summaryText.setText(getString(
                R.string.text_uploading_edit_summary, totalCount, uploadCount));
        if (registryId != null) {
            Registry existingReg = (Registry) RecordIndex.getInstance().findById(registryId);
            if (existingReg != null) {
                String dateText = DateUtils.formatDateTime(getContext(), existingReg.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                uploader.setTitle(dateText);
            }
        }

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegistryActionListener) {
            this.listener = (RegistryActionListener) context;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1256 carries the chosen category id under "value", and the id is stored in
        // the form.
        if (resultCode == Activity.RESULT_OK && requestCode == 1256) {
            Bundle extras = data.getExtras();
            int categoryId = extras.getInt("value");
            uploader.setCategoryId(categoryId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();
        List<String> recordIds = arguments.getStringArrayList("record_ids");
        int uploadCount = (recordIds != null) ? recordIds.size() : 0;
        // Checked again on each resume: the button works only when at least one record id was
        // passed.
        uploadButton.setEnabled(uploadCount > 0);
        MediaUiUtils.setActionBarTitle(getContext(), getString(R.string.upload));
    }

    @Override
    public void onPause() {
        // Closes the form's category dialog so it does not outlive the paused fragment.
        uploader.closeCategoryDialog();
        super.onPause();
    }

    /**
     * Does nothing unless the form validates. count stays 0 when the registry or the id list is
     * missing. Records are looked up only when there is at least one id.
     */
    private void startUpload() {
        int uploaded = 0;
        ViewUtils.hideKeyboard(getContext());
        if (uploader.validate()) {
            Bundle arguments = getArguments();
            String registryId = arguments.getString("registry_id");
            List<Record> allRecords = null;
            Registry registry = null;
            List<String> recordIds = null;
            int count = 0;

            if (registryId != null) {
                registry = (Registry) RecordIndex.getInstance().findById(registryId);
                if (registry != null) {
                    recordIds = arguments.getStringArrayList("record_ids");
                    if (recordIds != null) {
                        count = recordIds.size();
                        if (count > 0) {
                            allRecords = registry.getTransfers();
                        }
                    }
                }
            }
            if (allRecords != null) {
                int size =  count;
                // Ids are walked from last to first. size starts at the id count and drops only
                // when a record is queued. For example, with 3 ids all queued, the records are
                // titled "#3", "#2" and "#1". If the last id is skipped, the next queued one still
                // gets "#3".
                for (int i = size - 1; i >= 0; i--) {
                    String recordId = recordIds.get(i);
                    Record record = TransferUtils.findRecordById(allRecords, recordId);
                    if (record != null) {
                        // Only records that are found, not yet transferred and without a parent
                        // transfer are queued. Skipped records change neither the suffix nor the
                        // uploaded count.
                        if (!record.isTransferred()) {
                            if (record.getParent() == null) {
                                Info info = uploader.buildInfo(false);
                                String title = info.getTitle();
                                title = title + " #" + size;
                                info.setTitle(title);
                                record.setInfo(info);
                                Transferrer.getInstance().add(record);
                                uploaded++;
                                size--;
                            }
                        }
                    }
                }
            }

            // Reports the requested count and the number actually queued. This also runs when
            // nothing was queued, but only after validation passed.
            if (listener != null) {
                listener.onUploadFinished(count, uploaded);
            }
        }
    }
}
