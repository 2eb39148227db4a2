/*
 * Listens to device angle events, maps them into four coarse orientations and publishes the
 * current one in a public field of a single lazily created instance. The gaps between sectors map
 * to -1, and each change to a real sector records it as the pending rotation.
 */
package app.device;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

/**
 * Tracks the coarse device orientation (0 to 3, or -1 between sectors).
 */
public class OrientationTracker extends OrientationEventListener {

    private static OrientationTracker instance;

	private int pendingRotation;
	private Handler handler;
	private Runnable settleTask;
	
	/**
	 * Current orientation.
	 */

	public int orientation = -1;

	public interface Marker {}

	/**
	 * Create orientation tracking instance IF it does not exist already.
	 *
	 * @param context context.
	 */

	public static void ensureInstance(Context context) {
	    if (instance == null) {
            instance = new OrientationTracker(context);
		}
	}

	private OrientationTracker(Context context) {
		super(context);

		pendingRotation = -1;
		handler = new Handler();

		settleTask = new Runnable() {
			
			@Override
			public void run() {
			}
		};
		
	}


	@Override
	public void disable() {
		super.disable();
	}

	@Override
	public void enable() {
	}

	@Override
	public void onOrientationChanged(int angle) {
		
		
		int target = -1;
		
		// Each sector is 60 degrees wide, centred on 0, 90, 180 and 270; angles in the gaps give
		// -1. Example: 100 gives 1, 350 gives 0, 45 gives -1.
		if (angle >= 330 || angle < 30) { 
			target = 0;
		} else if (angle >= 60 && angle < 120) {
			target = 1;
		} else if (angle >= 150 && angle < 210) {
			target = 2;
		} else if (angle >= 240 && angle < 300) {
			target = 3;
		}

		
		// -1 is the listener's unknown angle and is ignored; a gap angle still sets orientation to
		// -1 but schedules nothing.
		if (orientation != target && angle != -1) {
			orientation = target;

			if (target != -1) {
				scheduleRotation(target);
			}
			
		}

	}

	/**
	 * Records the latest target and drops any settleTask still queued on the handler.
	 */
	private void scheduleRotation(int target) {
		pendingRotation = target;
		handler.removeCallbacks(settleTask);
	}
}
