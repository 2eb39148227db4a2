/*
 * Drives runtime permission requests for one fragment and one request code. checkPermissions tests
 * each permission and, if any is missing, requests them all. After setAskedOnce(true), and when
 * the system advises a rationale, it first shows a rationale whose OK action makes the request.
 * The owning fragment must forward permission results to onRequestPermissionsResult, which reports
 * whether all were granted and, on denial with a nonzero rationale resource, offers a shortcut to
 * the app settings screen. Rationales appear as a dialog or as a styled snackbar, depending on
 * setUseDialog.
 */
package app.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.BaseDialog;
import app.dialog.DialogFactory;
import app.log.Log2;
import app.res2.MiscResourceIds;
import app.res2.StringIds;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
* 
* Permissions related routines.
* 	  
* Check if permission granted and request the user to grant it if not the case.
* Display rationale if it has previously been denied.
* 
*/
public class PermissionHelper   {

	private final Fragment fragment;
	private Object tag;
	/**
	 * Set only from outside; until it is true the rationale is skipped, so a request made before
	 * it is set goes straight to the system dialog.
	 */
	private boolean askedOnce;
	private final int requestCode;
	private final String[] permissions;
	private final int rationaleTextRes;
	private boolean useDialog;
	private Snackbar snackbar;

	public PermissionHelper(Fragment fragment, String[] permissions, int requestCode, int rationaleTextRes) {
		
		this.fragment  = fragment;
		this.requestCode = requestCode;
		// Write-external-storage is dropped on Android 13 (TIRAMISU) and newer, so it is neither
		// checked nor requested there.
		this.permissions = filterPermissions(permissions);
		this.rationaleTextRes = rationaleTextRes;
		askedOnce = false;
		
	}
	
	private void requestPermissions() {

		// Both conditions are needed: the system advises a rationale only after an earlier denial,
		// and askedOnce lets the owner hold it back.
		if (askedOnce && shouldShowRationale()) {
			Log2.debug("Permitter", "Displaying permission rationale to provide additional context.");
			showRationale(rationaleTextRes,
					android.R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onRationaleClick(view);
						}
			});
		} else {
			Log2.debug("Permitter", "Requesting permission");
			fragment.requestPermissions(permissions, requestCode);
		}
		
	}

	private boolean isPermissionGranted(String perm) {
		
		// Reported as granted on Android 13 and newer, matching its removal in filterPermissions.
		if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				return true;
			}
		} 
	
		// The double negation equals checkSelfPermission returning PERMISSION_GRANTED.
		return ! (ContextCompat.checkSelfPermission(fragment.getActivity(), perm) != PackageManager.PERMISSION_GRANTED);
		
	}
	
	private void onRationaleClick(View view) {
		// The fragment may have been detached while the rationale was on screen, and requesting
		// from a detached fragment throws.
		if (fragment.isAdded()) {
			fragment.requestPermissions(permissions, requestCode);
		}
	}
	
	private String[] filterPermissions(String[] perms) {
		
		List<String> traits = new ArrayList<String>();
		
		for (String perm : perms) {
			
			if ((perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				continue;
			} else {
				traits.add(perm);
			}
		}
		return traits.toArray(new String[0]);
	}
	
	private boolean shouldShowRationale() {
		for (String permission : permissions) {
			// One permission that wants a rationale is enough.
			if (fragment.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}

	private void showRationale(int rationaleRes, int callbackTextRes, View.OnClickListener callback) {

		if (useDialog) {
			BaseDialog dialog = DialogFactory.newInstance(rationaleRes, callbackTextRes);
			dialog.setPositiveClickListener(callback);
			dialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Declining the rationale dialog finishes the host activity, provided the
					// fragment is still attached.
					if (fragment.isAdded()) {
						fragment.getActivity().finish();
					}
				}
			});
			dialog.showFor(fragment);
		} else {
			snackbar = Snackbar.make(fragment.getView(), fragment.getString(rationaleRes),
				Snackbar.LENGTH_LONG).setAction(fragment.getString(callbackTextRes), callback)
				.setActionTextColor(Color.WHITE);

			View sbv = snackbar.getView();
			// Reaches into the Material snackbar layout to allow three lines of white text on the
			// app's snackbar background.
			TextView tv = sbv.findViewById(com.google.android.material.R.id.snackbar_text);
			tv.setMaxLines(3);
			tv.setTextColor(ContextCompat.getColor(snackbar.getContext(), android.R.color.white));
			sbv.setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), MiscResourceIds.snackbarBackground));
			snackbar.show();
		}
	}
		
	public boolean checkPermissions() {
		
		boolean granted = hasPermissions();
		
		Log2.debug("Permitter", "hasPermissionsGranted " + granted);
		
		if (! granted) {
			requestPermissions();
		}
		
		return granted;
		
	}
	
	public Object getTag() {
		return tag;
	}

	public boolean hasPermissions() {
		
		// An empty permission list, for example one holding only write-storage on Android 13 or
		// newer, counts as granted.
		for (String perm : permissions) {
			
			if (! isPermissionGranted(perm)) {
				return false;
			}
		}
		return true;
	}

	public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
		boolean granted = false;
		
		if (requestCode == this.requestCode) {
			
			Log2.info("Permitter", "onRequestPermissionResult " + grantResults.length + "/" + permissions.length);

			/**
			 *  Ensure all permissions are granted. 
			 */
			
			if (grantResults.length == permissions.length) {
				granted = true;
			}
			if (granted) {
				for (int grantResult : grantResults) {
					Log2.info("Permitter", "onRequestPermissionResult granted=" + grantResult);
					// Example: results [GRANTED, DENIED] turn granted false at the second element,
					// and it stays false.
					granted = (granted && grantResult == PackageManager.PERMISSION_GRANTED);
				}
			}
			
			// A rationale resource of 0 suppresses the settings prompt on denial; results for
			// other request codes are ignored and return false.
			if (! granted && rationaleTextRes != 0) {
				
				showRationale(
						StringIds.permissionDeniedRationale,
						StringIds.openSettings,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
								if (fragment.isAdded()) {
									// Build intent that displays the App settings screen.
									
									Intent intent = new Intent();
									// Opens this app's details page in system settings; its result
									// returns to the fragment under request code 1300.
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
									intent.setData(uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									fragment.startActivityForResult(intent, 1300)	;
								}
							}
						});
			}
		}
		return granted;
		
	}
	
	public void setAskedOnce(boolean askedOnce) {
		this.askedOnce = askedOnce;
	}


	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public void setUseDialog(boolean useDialog) {
		this.useDialog = useDialog;
	}

}
