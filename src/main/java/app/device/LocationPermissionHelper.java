/*
 * Extends the permission helper for fine location so a fragment can check location settings,
 * obtain permission and then fetch a location. checkLocation asks the Locator singleton about
 * device settings. When settings are fine it either fetches at once (permission held and a request
 * pending) or starts the permission flow. When they are not, it can launch a resolution or the
 * system location settings screen. A granted permission result resumes a pending fetch, and every
 * listener callback is posted through one Handler, so each runs on the looper of the thread that
 * built the helper.
 */
package app.device;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.log.Log2;
import app.res2.StringIds;
import app.ui.ViewUtils;

public class LocationPermissionHelper extends PermissionHelper {

	private Fragment fragment2;
	// LOCATION
	private PendingIntent resolutionIntent;
	private LocationListener callback;
	private Locator locator;
	private static String [] PERMISSIONS;

	private Handler handler;
	/**
	 * Set by the owner through setPendingRequest; only when true does a grant, from either the
	 * settings check or the permission dialog, lead to fetchLocation.
	 */
	private boolean pendingRequest;
	/**
	 * Outcome of the most recent settings check; true only when Locator answered with code 0.
	 */
	private boolean locationGranted;
	
	static {		
		PERMISSIONS = new String [] {
				Manifest.permission.ACCESS_FINE_LOCATION
			};
	}

	public LocationPermissionHelper(Fragment fragment, LocationListener callback, int rationaleResId) {
		// Passes the fine-location array and this helper's own request code, so the base class
		// matches permission results against 1303.
		super(fragment,  PERMISSIONS , 1303, rationaleResId);
		pendingRequest = false;
		this.fragment2 = fragment;
		this.locator = Locator.getInstance(fragment2.getContext());
		this.callback = callback;
		handler = new Handler();
	}
	
	public interface LocationListener {
		void onLocationRequested();
		void onLocationUpdated(Location location);
		void onLocationSettingsResult(boolean enabled);
	}
	
	private void startResolution() {
		
        // A resolution captured by the last settings check is tried first and cleared after one
        // attempt, so a later call falls back to the generic location settings screen.
        if (resolutionIntent != null) {
        	
            try {
                
            	fragment2.startIntentSenderForResult(resolutionIntent.getIntentSender(),
				   1401,
                   null,
                   0,
                   0,
                   0,
                   null);
            } catch (IntentSender.SendIntentException e) {
            	ViewUtils.showMessage(fragment2.getView(), StringIds.locationSettingsUnavailable,
            			false);
            }
            resolutionIntent = null;
        } else {
            try {
            	fragment2.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
            	ViewUtils.showMessage(fragment2.getView(), StringIds.locationSettingsUnavailable,
            			false);
             }
        }
    }
	
	@Override
	public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {

		// The base class decides the grant and may show the denial rationale; this override only
		// adds the deferred fetch.
		boolean granted = super.onRequestPermissionsResult(requestCode, grantResults);
		
		if (granted && pendingRequest) {
			fetchLocation();			
		}
		return granted;
	}
	
	public void checkLocation(boolean enableResolution, boolean enableRequest) {
		
		Log2.debug("Permitter", "checkLocation " + enableResolution + " " + enableRequest);
		
		locator.checkLocationSettings(new ResultReceiver(handler) {
			  @Override
	          protected void onReceiveResult(int resultCode, Bundle resultData) {
			  
				  // Locator sends 0 when settings satisfy the request, -1 with a resolution bundle
				  // when the user can fix them, and -2 otherwise.
				  locationGranted = (resultCode == 0);
				  // Drops any resolution from an earlier check so startResolution cannot reuse a
				  // stale one.
				  resolutionIntent = null;
	                
				  if (resultCode == -1) {
	                    Parcelable p = resultData.getParcelable("location_resolution");
	                    if (p instanceof PendingIntent) {
	                    	resolutionIntent = (PendingIntent) p;	                	
	                    }
				  }
				  
                  // The listener hears the settings outcome before any permission request or fetch
                  // below is started.
                  handler.post(new Runnable() {
    			  	
                	  @Override
                	  public void run() {
                		  callback.onLocationSettingsResult(locationGranted);
                      }
			      });
				  
				  if (locationGranted) {
					   // Example: settings OK, permission held and pendingRequest true fetches
					   // now; settings OK, permission missing and enableRequest true asks for
					   // permission, whose result may fetch later through
					   // onRequestPermissionsResult.
					   if (hasPermissions() && pendingRequest) {
						   fetchLocation();
					   } else if (enableRequest) {
							checkPermissions();
					   }
				  } else if (enableResolution) {
						startResolution();
				  }
			  }
		});

	}
	
	public void fetchLocation() {

		Log2.debug("Permitter", "getLocation");
		
		// Signal we're requesting location data 
		handler.post(new Runnable() {
		  	
      	  @Override
      	  public void run() {
      		  callback.onLocationRequested();
            }
	    });
		
		locator.requestLocation(new ResultReceiver(handler) {
	          @Override
	          protected void onReceiveResult(int resultCode, Bundle resultData) {
	              // On failure Locator still sends under this key the last known location, which
	              // is null until a first success, so onLocationUpdated must accept null.
	              final Location location = resultData.getParcelable("location_coordinates");
	          
	              handler.post(new Runnable() {
				  	
		          	  @Override
		          	  public void run() {
		          		  callback.onLocationUpdated(location);
		                }
			      });
	          }	          
		});
		
	}

	public boolean getLocationGranted() {
		return locationGranted;
	}


	public void setPendingRequest(boolean pendingRequest) {
		this.pendingRequest = pendingRequest;
	}
	
}
