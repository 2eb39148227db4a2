/*
 * Keeps undo/redo history for one Project as a list of JSON snapshots made by ProjectIndex, with
 * index pointing at the current one. commit serializes the held project and, if the JSON changed,
 * makes it the newest snapshot, dropping any redo entries. navigate steps the index back or
 * forward and reloads the Project from that snapshot's JSON. setProject with a different project
 * id resets the history.
 */
package app.builder;

import app.index.ProjectIndex;
import app.log.Log2;
import com.weldavia.archive.project.Project;

import java.util.ArrayList;
import java.util.List;

public class ProjectHistory {
	private static String TAG = "ProjectHistory";
	private static boolean debug = false;
	private static boolean verbose = false;

	private static ProjectHistory instance;
	
	/**
	 * The index is -1 after clear(), so the first recorded snapshot lands at 0.
	 */
	private int index;
	private Project project;
	private List states = new ArrayList(10);
	private String currentState;
	
	private ProjectHistory() {
	}

	/**
	 * If there is no later snapshot, it returns the current project unchanged. If loading fails,
	 * the index has still moved, but the previous project object is returned.
	 */
	private Project redo() {
		if (debug)
			Log2.debug(TAG, "doRedo " + index);

		if (canRedo()) {
			index++;
			this.currentState = (String) states.get(index);
			
			try {
				this.project = ProjectIndex.getInstance().loadProject(this.currentState);
			} catch (Exception e) {
				Log2.error(TAG, "doRedo " + index + " " + (states.size()));
				e.printStackTrace();
			}
		}
		return project;
	}

	private Project undo() {
		if (debug)
			Log2.debug(TAG, "doUndo " + index);
		
		if (canUndo()) {
			index--;
			this.currentState = (String) states.get(index);

			try {
				this.project = ProjectIndex.getInstance().loadProject(this.currentState);
			} catch (Exception e) {
				Log2.error(TAG, "doUndo " + index + " " + (states.size()));
				e.printStackTrace();
			}
		}
		return project;
	}

	public static ProjectHistory getInstance() {
		if (instance == null)
			instance = new ProjectHistory();
		return instance;
	}

	private void recordState(boolean addHistory) {
		String state = ProjectIndex.getInstance().toJson(project);
		// A snapshot identical to the current JSON is not recorded, so repeated commits with no
		// changes add nothing.
		if (!state.equals(this.currentState)) {
			this.currentState = state;

			if (addHistory) {
				index++;
				int max = states.size() - 1;
				if (debug)
					Log2.debug(TAG, "in mark " + index + "/" + max);
				// After an undo, the new snapshot is inserted past the index and the list is cut
				// there. For example, [A,B,C] at index 0 with commit D becomes index 1, [A,D,B,C],
				// then [A,D].
				if (index <= max) {
					if (debug)
						Log2.debug(TAG, "mark inserting");
					states.add(index, this.currentState);
					states = states.subList(0, index + 1);
				} else {
					if (debug)
						Log2.debug(TAG, "mark appending");
					states.add(currentState);
				}
			}
		}
		if (debug)
			Log2.debug(TAG, "mark " + index + " " + (states.size()));
	}

	public boolean canRedo() {
		if (verbose)
			Log2.debug(TAG, "canRedo " + (index < (states.size() - 1)));
		return (index < (states.size() - 1));
	}
	
	public boolean canUndo() {
		if (verbose)
			Log2.debug(TAG, "canUndo " + (index > 0));
		// Index 0 is the oldest snapshot, so undo cannot go past it.
		return (index > 0);
	}

	public void commit() {
		if (project != null)
			recordState(true);
	}
	
	public void clear() {
		this.index = -1;
		this.project = null;
		this.states.clear();
		this.currentState = null;
	}
	
	
	public void setProject(Project project) {
		if (debug)
			Log2.debug(TAG, "setProject");
		
		// The same project id keeps the existing history. A different id, or no current project,
		// starts a new history with this project as its first snapshot.
		if (this.project == null || !project.getId().equals(this.project.getId())) {
			clear();

			this.project = project;
			recordState(true);
		}
	}

	/**
	 * true means undo and false means redo.
	 */
	public Project navigate(boolean back) {
		if (back) {
			return undo();
		}
		return redo();
	}

}
