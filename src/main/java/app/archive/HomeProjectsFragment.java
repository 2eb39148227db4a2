/*
 * Lists the projects held by ProjectIndex and turns row taps, bottom-sheet menu choices and dialog
 * results into open, rename, duplicate or delete actions. Each open goes through the storage
 * permission helper first. Its tag carries the project id, or null when a new project is wanted,
 * across the asynchronous permission callback. Version 1 projects also go through
 * MediaPathMigrator before the editor starts. Dialogs return the list position under "item_index"
 * with a request code, and onActivityResult dispatches on those codes. The shared
 * ChangeState.changed flag, set when the editor launches, is read and cleared by
 * consumeDataChanged.
 */
package app.archive;

import base.BaseListFragment;
import app.delegate.MediaPathMigrator;
import app.device.PermissionHelper;
import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import app.dialog.InputTextDialog;
import app.dialog.MenuBottomSheetDialog;
import app.index.ProjectIndex;
import app.audio.ChangeState;
import app.log.Log2;
import app.recycler.GridEdgeSpacingDecoration;
import app.recycler2.ChipSelection;
import app.ui.adapter.ProjectAdapter;
import app.util2.MediaStoreUtils;
import app.util2.MediaUiUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.weldavia.activity.ActivityEditor;
import com.weldavia.archive.project.Project;
import com.feelmatic.trial.R;

public class HomeProjectsFragment extends BaseListFragment<Project> {
	/**
	 * Created in onViewCreated, so any path that reaches openProject or onActivityResult needs the
	 * view to exist first.
	 */
	private MediaPathMigrator storageAccess;
	/**
	 * Its tag holds the project id waiting for a permission grant, and null means "create a new
	 * project".
	 */
	private PermissionHelper permissionRequester;
	/**
	 * The dialog shown most recently, kept so onPause can dismiss it.
	 */
	private DialogFragment activeDialog;


	/**
	 * Returns true only when the list holds at least one project. Otherwise it reloads and returns
	 * false, so the caller drops this action instead of indexing a null or empty list. For
	 * example, after launchEditor sets items to null, a returning dialog result is ignored once
	 * and the list is refilled.
	 */
	private boolean ensureProjectsLoaded() {
		if (this.items != null && this.items.size() != 0) {
			return true;
		}

		loadData();
		return false;
	}

	private void openCurrentProject() {
		openProject(ProjectIndex.getInstance().createDefaultProject().getId());
	}

	private void deleteProject(int position) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		// The project is removed from the index only. The adapter is then notified at the same
		// position, so the position must still match the row that was tapped.
		String projectId = this.items.get(position).getId();
		ProjectIndex.getInstance().removeById(projectId);
		// When nothing is left, the list goes back through setData as a whole rather than through
		// a single-row removal notification.
		if (this.items.size() == 0) {
			setData(this.items);
		} else {
			this.adapter.notifyItemRemoved(position);
		}
	}

	private void duplicateProject(int position, String newName) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		Project project = this.items.get(position);
		// The name arrives trimmed from onActivityResult, so a blank entry does nothing. The copy
		// is announced at position 0 and the list scrolls there. A failure shows the exception
		// message in a toast.
		if (newName.length() > 0) {
			try {
				project.duplicate(newName);
				this.adapter.notifyItemInserted(0);
				this.recyclerView.smoothScrollToPosition(0);
			} catch (Exception e) {
				MediaUiUtils.showToast(getActivity(), this.getString(R.string.message_error_occurred, e.getMessage()));
			}
		}
	}

	private void openProject(String projectId) {
		Project project = (Project) ProjectIndex.getInstance().findById(projectId);
		// Version 1 projects need storage access before the editor can open them
		if (project.getVersion() == 1 && !storageAccess.hasStorageAccess()) {
			activeDialog = storageAccess.showStoragePermissionDialog(projectId);
		} else {
			launchEditor(projectId);
		}
	}

	/**
	 * A null tag tells onRequestPermissionsResult to create a project rather than open one. If
	 * checkPermissions returns false, that callback finishes the job.
	 */
	private void onCreateProjectClick(View view) {
		permissionRequester.setTag(null);
		if (permissionRequester.checkPermissions()) {
			openCurrentProject();
		}
	}

	public static Fragment newInstance() {
		return new HomeProjectsFragment();
	}

	private void requestOpenProject(String projectId) {
		// The id is stored before the check so it is still there if the grant arrives later in
		// onRequestPermissionsResult.
		permissionRequester.setTag(projectId);
		if (permissionRequester.checkPermissions()) {
			openProject(projectId);
		}
	}

	private void launchEditor(String projectId) {
		Log2.debug("FragmentHomeProjects", "performGotoEditor");
		// Clearing items makes ensureProjectsLoaded reload the list on the next action after
		// returning from the editor.
		items = null;
		Intent intent = new Intent(getActivity(), ActivityEditor.class);
		intent.putExtra("project_id", projectId);
		getActivity().startActivity(intent);
		// Makes the list reload when this fragment resumes
		ChangeState.changed = true;
	}

	private void renameProject(int position, String newName) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		Project project = this.items.get(position);
		// An empty name, or one equal to the current title, is skipped. Otherwise the title is
		// saved before the row is redrawn.
		if (newName.length() > 0 && !newName.equals(project.getTitle())) {
			project.setTitle(newName);
			project.save();
			this.adapter.notifyItemChanged(position);
		}
	}

	private void showDeleteDialog(int position) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		BaseDialog dialog = ConfirmDialog.newInstance(
			com.feelmatic.trial.R.string.dialog_delete_project_title,
			com.feelmatic.trial.R.string.dialog_delete_project_message,
			com.feelmatic.trial.R.string.delete,
			com.feelmatic.trial.R.string.cancel
		);
		// The position travels with the dialog and comes back in the result extras under
		// "item_index".
		dialog.putArgument("item_index", position);
		dialog.showForResult(this, 1202);
		this.activeDialog = dialog;
	}

	private void showProjectMenu(int position) {
		MenuBottomSheetDialog dialog = MenuBottomSheetDialog.newInstance(
			com.feelmatic.trial.R.menu.menu_sheet_project
		);
		// This sheet's result puts the chosen menu item id under "value", which case 1221 reads as
		// an int.
		dialog.putArgument("item_index", position);
		dialog.show(this, 1221);
		this.activeDialog = dialog;
	}

	private void showDuplicateDialog(int position) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		// The prefilled text formats duplicate_project_name with the current title.
		BaseDialog dialog = InputTextDialog.newInstanceWithHint(
			com.feelmatic.trial.R.string.duplicate_project,
			com.feelmatic.trial.R.string.dialog_project_name_hint,
			this.getString(R.string.duplicate_project_name, this.items.get(position).getTitle()),
			android.R.string.ok
		);
		dialog.putArgument("item_index", position);
		dialog.showForResult(this, 1204);
		this.activeDialog = dialog;
	}

	private void showRenameDialog(int position) {
		if (!ensureProjectsLoaded()) {
			return;
		}

		BaseDialog dialog = InputTextDialog.newInstanceWithHint(
			com.feelmatic.trial.R.string.dialog_rename_project_title,
			com.feelmatic.trial.R.string.dialog_project_name_hint,
			this.items.get(position).getTitle(),
			com.feelmatic.trial.R.string.save
		);
		dialog.putArgument("item_index", position);
		dialog.showForResult(this, 1203);
		this.activeDialog = dialog;
	}


	@Override
	protected Drawable getEmptyDrawable() {
		return ContextCompat.getDrawable(getContext(), com.feelmatic.trial.R.drawable.no_video);
	}

	@Override
	protected String getEmptyText() {
		return this.getString(com.feelmatic.trial.R.string.empty_projects_message);
	}

	@Override
	protected int getLayoutId() {
		return com.feelmatic.trial.R.layout.fragment_home_projects;
	}

	@Override
	protected void loadData() {
		setData(ProjectIndex.getInstance().getItems());
	}

	@Override
	protected boolean consumeDataChanged() {
		// Reading and clearing the flag together means each change causes exactly one reload.
		boolean bChanged = ChangeState.changed;
		if (bChanged) {
			Log2.debug("FragmentHomeProjects", "shouldReloadOnResume " + bChanged);
			ChangeState.changed = false;
		}
		return bChanged;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log2.debug("FragmentHomeProjects", "onActivityResult " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, and every branch then reads extras from data.
		if (resultCode == Activity.RESULT_OK) {
			// For 1502 the project id is copied from the permission helper's tag, the one set
			// before openProject ran, before the extras are read.
			if (requestCode == 1502) data.putExtra("project_id", (String) permissionRequester.getTag());
			BaseBundle args = data.getExtras();
			// Missing keys give 0 or null. Case 1221 reads "value" again as an int.
			int index = args.getInt("item_index");
			String projectId = args.getString("project_id");
			String value = args.getString("value");
			switch (requestCode) {
				case 1501:
					storageAccess.openStorageAccess(projectId);
					break;

				default:
					break;

				case 1221:
					int itemId = args.getInt("value");
					if (itemId == R.id.action_rename) {
						showRenameDialog(index);
					} else if (itemId == R.id.action_delete) {
						showDeleteDialog(index);
					} else if (itemId == R.id.action_duplicate) {
						showDuplicateDialog(index);
					}
					break;

				case 1202:
					deleteProject(index);
					break;

				case 1203:
					renameProject(index, value.trim());
					break;

				case 1204:
					duplicateProject(index, value.trim());
					break;

				// The returned Uri gets a persistent permission, then the project is migrated and
				// the editor opens. A null Uri only shows request_failed.
				case 1502: {
					Uri uri = data.getData();
					if (uri != null) {
						Log2.debug("FragmentHomeProjects", "saving permission " + uri);
						MediaStoreUtils.takePersistentPermission(getContext(), uri, true);
						storageAccess.migrateProject(projectId);
						launchEditor(projectId);
					} else {
						MediaUiUtils.showToastResource(getActivity(), R.string.request_failed);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onItemAction(ChipSelection.EffectItem holder, int viewId, int pos) {
		// A position of -1 is not a valid row, and an unloaded list also drops the tap.
		if (pos == -1 || !ensureProjectsLoaded()) {
			Log2.debug("FragmentHomeProjects", "onViewHolderTap skipped");
			return;
		}
		// Only the more button opens the menu. Any other view id opens the project.
		if (viewId == R.id.button_more) {
			showProjectMenu(pos);
		} else {
			Project project = this.items.get(pos);
			requestOpenProject(project.getId());
		}
	}


	@Override
	public void onPause() {
		if (activeDialog != null) {
			// dismissAllowingStateLoss avoids an exception when state has already been saved, and
			// clearing the field prevents a second dismiss.
			activeDialog.dismissAllowingStateLoss();
			activeDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The helper records the grant results first, so hasPermissions reflects this response
		// before the stored tag is acted on.
		permissionRequester.onRequestPermissionsResult(requestCode, grantResults);
		if(permissionRequester.hasPermissions()) {
			String projectId = (String) permissionRequester.getTag();
			if (projectId != null) {
				openProject(projectId);
			} else {
				openCurrentProject();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		storageAccess = new MediaPathMigrator(this);
		String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
		permissionRequester = new PermissionHelper(this, permissions, 1304, R.string.permission_storage_rationale);
		permissionRequester.setAskedOnce(true);

		Button createButton = view.findViewById(R.id.button_create);
		createButton.setOnClickListener(v -> this.onCreateProjectClick(v));
		recyclerView.addItemDecoration(new GridEdgeSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.default_toolbar_height), 0));
	}

	@Override
	protected void createAdapter() {
		adapter = new ProjectAdapter(items, this);
	}
}
