/*
 * Hosts the registry fragment and an upload fragment added on top of it, and turns a selection of
 * transfer requests into an editor project. openEditor builds a default project and adds each item
 * as an image or a video, depending on a check of the file. It then saves the project, marks
 * ChangeState dirty, hands the project id to ActivityEditor and finishes. When an upload finishes,
 * the upload fragment is popped and the registry's loading display is switched on; Back switches
 * it off.
 */
package com.weldavia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Project;
import com.weldavia.shared.client.transfer.TransferRequest;

import app.archive.RegistryFragment;
import app.archive.UploadFragment;
import app.audio.ChangeState;
import app.audio.VideoSurfacePlayer;
import base.BaseActivity;
import app.callback.RegistryActionListener;
import app.index.ProjectIndex;
import app.media.MediaUtil;
import app.util2.FragmentNav;
import app.util2.MediaUiUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityRegistry extends BaseActivity implements RegistryActionListener {
    /**
     * The primary navigation fragment must be a RegistryFragment; otherwise the cast fails.
     */
    private void setRegistryLoading(boolean show) {
        ((RegistryFragment) getSupportFragmentManager().getPrimaryNavigationFragment()).showDate(show);
    }

    public void openEditor(List resizeOptions) {
        Project project = ProjectIndex.getInstance().createDefaultProject();
        // Every element of the list is cast to TransferRequest.
        for (TransferRequest option : (List<TransferRequest>) resizeOptions) {
            String path = option.getUri();
            if (MediaUtil.isImageFile(this, path)) {
                project.addImage(path, option.getSize());
            } else {
                project.addVideo(path, option.getSize(), option.getDuration(), option.getChapters());
            }
        }
        project.save();
        // The shared change flag is set before the editor opens the saved project.
        ChangeState.dirty = true;
        Intent intent = new Intent(this, ActivityEditor.class);
        intent.putExtra("project_id", project.getId());
        startActivity(intent);
        finish();
    }

    public void onUploadFinished(int appId, int size) {
        // The string is formatted with size first, then appId.
        MediaUiUtils.showToast(this, getString(R.string.text_uploading_edit_result, new Object[]{Integer.valueOf(size), Integer.valueOf(appId)}));
        getSupportFragmentManager().popBackStack();
        setRegistryLoading(true);
    }

    protected Fragment createFragment() {
        return RegistryFragment.newInstance(getIntent().getExtras());
    }

    public void onBackPressed() {
        // With one entry on the stack, the keyboard is also hidden; the loading display is
        // switched off in every case.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            ViewUtils.hideKeyboard(this);
            setRegistryLoading(false);
        }
        setRegistryLoading(false);
        if (!VideoSurfacePlayer.getInstance().release()) {
            super.onBackPressed();
        }
    }

    public void showUpload(String appId, ArrayList resizeOptions, int size) {
        Bundle args = new Bundle();
        args.putStringArrayList("record_ids", resizeOptions);
        args.putString("registry_id", appId);
        args.putInt("size", size);
        Fragment uploadFragment = UploadFragment.newInstance(args);
        // The upload screen slides in over 250 ms and is added on top of the registry, not swapped
        // in for it.
        Transition animation = new Slide(80);
        animation.setDuration(250);
        uploadFragment.setEnterTransition(animation);
        FragmentNav.addFragment(this, uploadFragment, R.id.container_fragment);
        setTitle(R.string.upload);
    }
}
