/*
 * Base for tool screens that edit one project asset inside a parent fragment. On attach, the
 * parent is taken as the listener, the project controller and the player owner. Its player and
 * project are cached, and the player's interactivity is set from the subclass flag. The options
 * menu drives the edit lifecycle: OK checks canApply, applies the edit, reports the asset as
 * updated and pops the screen. Revert resets edits, restores the UI and reports the asset as being
 * edited again. Back either deletes a freshly created item or discards edits. On detach the player
 * becomes interactive again and all cached references are dropped.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Project;

import app.camera.BaseCameraFragment;
import app.util2.FragmentNav;
import app.util2.MediaUiUtils;

import app.callbacks.EditorController;
import contract.EditorSurface;
import app.callbacks.ProjectEditor;
import app.callbacks.EditorListener;

import app.dialog.BaseDialog;

public abstract class EditorFragment2 extends BaseCameraFragment {

    /**
     * All three host references are the same parent fragment, cast to different interfaces.
     */
    protected ProjectEditor activityHost;
    protected EditorController projectHost;
    protected EditorListener host;
    protected BaseDialog dialogFragment;
    protected EditorSurface player;
    protected Project project;

    protected boolean deletable = false; // the item is removed on cancel
    protected boolean enabled = true;
    /**
     * Read from the arguments in onCreateView, and -1 when the argument is absent.
     */
    protected int itemIndex = -1;
    
    /**
     * Applied to the player in onAttach, so subclasses must set it before attaching.
     */
    protected boolean interactive = false;
    /**
     * When false, the revert menu item is hidden.
     */
    protected boolean revertable = true;

    protected abstract int getTitleRes();
    protected abstract Asset getAsset();
    protected abstract int getLayoutRes();

    protected abstract void resetEdits();
    protected abstract void restoreState();
    /**
     * No-op by default, for editors whose changes are already live on the asset.
     */
    protected void applyEdit() {};

    public void save() {
        // The order matters: the edit is written to the asset before the listener is told about
        // the final update, and the screen only closes after that.
        if (canApply()) {
            applyEdit();
            host.onAssetUpdated(getAsset(), true);
            finish();
        }
    }

    public void finish() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        // The dialog is dismissed first, so it does not outlive the popped fragment.
        FragmentNav.popBackStackIfAny(this);
    }

    public boolean canApply() {
        return true;
    }

    public void deleteItem() {
        host.onAssetDeleted(getAsset(), true);
        finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MediaUiUtils.setBackNavigationEnabled(context, true);
        MediaUiUtils.setActionBarTitle(context, getString(getTitleRes()));
        // The parent fragment must implement all three interfaces, or these casts throw
        // ClassCastException.
        host = (EditorListener) getParentFragment();
        projectHost = (EditorController) getParentFragment();
        activityHost = ((ProjectEditor) getParentFragment());
        // The player is fetched before it is configured, and the project is fetched last from the
        // controller.
        player = activityHost.getPlayerControl();
        player.setInteractive(interactive);
        project = projectHost.getProject();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_editor_tool, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(getLayoutRes(), container, false);
        // Arguments must be set before the view is created, or getArguments returns null and the
        // reads below fail.
        Bundle args = getArguments();
        itemIndex = args.getInt("item_index", -1);
        deletable = args.getBoolean("deletable");
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The player is always left interactive after the editor leaves, whatever the subclass
        // chose.
        player.setInteractive(true);
        MediaUiUtils.setBackNavigationEnabled(getContext(), false);
        host = null;
        projectHost = null;
        activityHost = null;
        player = null;
        project = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tool_ok) {
            save();
            return true;
        } else if (id == R.id.action_tool_revert) {
            // resetEdits reverts the asset and restoreState refreshes the UI from it, so
            // resetEdits runs first.
            resetEdits();
            restoreState();
            host.onAssetEditing(getAsset());
            return true;
        } else if (id == R.id.action_tool_delete) {
            deleteItem();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A deletable item is one that was just created: cancelling removes it, so both delete and
        // revert are hidden.
        if (deletable) {
            MenuItem deleteAction = menu.findItem(R.id.action_tool_delete);
            if (deleteAction != null)
                deleteAction.setVisible(false);
        }
        if (deletable || !revertable) {
            MenuItem revertAction = menu.findItem(R.id.action_tool_revert);
            if (revertAction != null)
                revertAction.setVisible(false);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // On back, a new item is removed, and an existing one has its edits reset before being
        // reported as not committed.
        if (this.deletable) {
            host.onAssetDeleted(getAsset(), false);
        } else {
            resetEdits();
            host.onAssetUpdated(getAsset(), false);
        }
        return false;
    }

}
