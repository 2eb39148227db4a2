package com.weldavia.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Project;

import app.audio.FeatureFlags;
import app.builder.ProjectHistory;
import app.camera.BaseCameraFragment;
import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import app.dialog.InputTextDialog;
import app.dialog.ListDialog;
import app.dialog.SettingsDialog;
import app.editor.EditorFragment;
import base.BaseActivity;

/**
 * The video editor of the project "project_id": hosts EditorFragment, and its menu (undo and redo, next, the
 * project's title, copy and deletion, the default transition, the settings, sending the project to the support).
 * The dialogs answer the editor with its request codes.
 */
public class ActivityEditor extends BaseActivity {
    private static final int ACTIVITY_RESULT_DELETE_PROJECT = 1202;
    private static final int ACTIVITY_RESULT_CHANGE_TITLE = 1203;
    private static final int ACTIVITY_RESULT_DUPLICATE_PROJECT = 1204;
    private static final int ACTIVITY_RESULT_EDITOR_SETTINGS = 1241;
    private static final int ACTIVITY_RESULT_CHANGE_TRANSITION = 1244;
    private static final int ACTIVITY_RESULT_SHARE_PROJECT = 1246;

    @Override
    protected Fragment createFragment() {
        return EditorFragment.newInstance(getIntent().getExtras());
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    // the editor while it is the screen shown, else null
    private EditorFragment getEditor() {
        Fragment fragment = currentFragment();
        return fragment instanceof EditorFragment ? (EditorFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        EditorFragment editor = getEditor();
        boolean editing = editor != null && editor.getProject() != null;
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(editing);
        }
        // a tool of the editor shows its own menu instead
        MenuItem undo = menu.findItem(R.id.action_undo);
        MenuItem redo = menu.findItem(R.id.action_redo);
        if (editing && undo != null) {
            undo.setEnabled(ProjectHistory.getInstance().canUndo());
            redo.setEnabled(ProjectHistory.getInstance().canRedo());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EditorFragment editor = getEditor();
        if (editor == null) {
            return super.onOptionsItemSelected(item);
        }
        Project project = editor.getProject();
        int id = item.getItemId();
        BaseDialog dialog;
        if (id == R.id.action_undo || id == R.id.action_redo) {
            editor.onProjectReloadRequested(id == R.id.action_undo);
            return true;
        } else if (id == R.id.action_next) {
            editor.openProjectInfo();
            return true;
        } else if (id == R.id.action_export_settings) {
            editor.openExportSettings();
            return true;
        } else if (id == R.id.action_subtitle_settings) {
            editor.openSubtitleSettings();
            return true;
        } else if (id == R.id.action_editor_settings) {
            Bundle data = new Bundle();
            data.putInt("layout_1", R.xml.preferences_editor);
            data.putBoolean("reset", true);
            SettingsDialog settings = SettingsDialog.newInstance(data);
            settings.setTargetFragment(editor, ACTIVITY_RESULT_EDITOR_SETTINGS);
            settings.show(getSupportFragmentManager(), settings.getClass().getSimpleName());
            return true;
        } else if (id == R.id.action_rename) {
            dialog = InputTextDialog.newInstanceWithHint(R.string.dialog_rename_project_title,
                    R.string.dialog_project_name_hint, project.getTitle(), R.string.save);
            dialog.showForResult(editor, ACTIVITY_RESULT_CHANGE_TITLE);
        } else if (id == R.id.action_duplicate) {
            dialog = InputTextDialog.newInstanceWithHint(R.string.duplicate_project, R.string.dialog_project_name_hint,
                    getString(R.string.duplicate_project_name, project.getTitle()), android.R.string.ok);
            dialog.showForResult(editor, ACTIVITY_RESULT_DUPLICATE_PROJECT);
        } else if (id == R.id.action_delete) {
            dialog = ConfirmDialog.newInstance(R.string.dialog_delete_project_title,
                    R.string.dialog_delete_project_message, android.R.string.ok, R.string.dialog_button_label_cancel);
            dialog.showForResult(editor, ACTIVITY_RESULT_DELETE_PROJECT);
        } else if (id == R.id.action_transition) {
            String[] labels = (String[]) FeatureFlags.GeneralFlags.transitionLabels.toArray(new String[0]);
            String[] values = (String[]) FeatureFlags.GeneralFlags.transitionValues.toArray(new String[0]);
            dialog = ListDialog.newInstance(R.string.editor_transition, labels, values, FeatureFlags.GeneralFlags.defaultTransition);
            dialog.showForResult(editor, ACTIVITY_RESULT_CHANGE_TRANSITION);
        } else if (id == R.id.action_share_project) {
            dialog = ConfirmDialog.newInstance(R.string.dialog_title_attention, R.string.editor_support_project_message,
                    android.R.string.ok, R.string.dialog_button_label_cancel);
            dialog.showForResult(editor, ACTIVITY_RESULT_SHARE_PROJECT);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        if (fragment instanceof BaseCameraFragment && ((BaseCameraFragment) fragment).handleBackPressed()) {
            invalidateOptionsMenu();
            return;
        }
        super.onBackPressed();
    }
}
