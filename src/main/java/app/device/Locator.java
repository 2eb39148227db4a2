/*
 * Wraps Google Play services location APIs behind a process-wide singleton and reports outcomes to
 * a ResultReceiver as an int code plus a Bundle. At construction it builds one high-accuracy
 * location request and a settings request from it. checkLocationSettings tests that request
 * against the device settings, requestLocation asks the fused client for the last known location,
 * and reverseGeocode turns a location into one address. The first two answer asynchronously
 * through Play services task listeners, while reverseGeocode runs the geocoder on the calling
 * thread before sending.
 */
package app.device;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import app.log.Log2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Locator  {
	
    /**
     * Created lazily by getInstance; the Context of the first caller is kept, and contexts passed
     * later are ignored.
     */
    private static Locator instance;
    private static String TAG = "Locator";
    
    private LocationRequest locationRequest;

    /**
     * Last non-null location returned by requestLocation; sent as the payload on failure paths and
     * null until the first success.
     */
    private Location lastLocation;

    private FusedLocationProviderClient fusedClient;

    private LocationCallback locationCallback;
    private String broadcastAction;
    
    private final Context context;

	private LocationSettingsRequest settingsRequest;
    
    private Locator(Context context) {
        this.context = context;
        broadcastAction = context.getPackageName() + "broadcast.location";
       
        initClients();
    }
    
    /**
     * Puts the code under location_result and the payload under the given key, then sends; a null
     * receiver drops the result without error.
     */
    private void sendResult(ResultReceiver receiver, int resultCode, String key, Parcelable parcelableVal) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("location_result", resultCode);
            bundle.putParcelable(key, parcelableVal);
            receiver.send(resultCode, bundle);
        }
    }
    
    
    private void initClients() {
    	
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        
        locationCallback = new LocationCallback() {
        };
         
        // createLocationRequest must run first, because buildSettingsRequest adds locationRequest
        // to the settings builder.
        createLocationRequest();
        buildSettingsRequest();
    }
     
    private void createLocationRequest() {
    	
        locationRequest = new LocationRequest();
        // Interval and fastest interval are both 1,800,000 ms, which is 30 minutes.
        locationRequest.setInterval(1800000L);
        locationRequest.setFastestInterval(1800000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    
    private void buildSettingsRequest() {
    	
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }     
   
    public static Locator getInstance(Context context) {
    	
        // Example: getInstance(a) followed by getInstance(b) returns the instance built with
        // context a.
        if (instance == null) {
            instance = new Locator(context);
        }
        return instance;
    }
    
    /**
     * Returns null until getInstance has been called once.
     */
    public static Locator peekInstance() {
    	return instance;
    }
    
    public void checkLocationSettings(final ResultReceiver receiver) {
    	
    	Log2.debug(TAG,  "checkLocationSetttings");
    	
        LocationServices.getSettingsClient(context)
            .checkLocationSettings(settingsRequest)
            .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse> () {
				
				@Override
				public void onSuccess(LocationSettingsResponse settingsResult) {
		            // Success sends code 0 with a null bundle, so receivers must not read
		            // resultData on this path.
		            receiver.send(0, null);
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				
				@Override
				public void onFailure(Exception e) {
					
					  Bundle bundle = new Bundle();
  
					 // RESOLUTION_REQUIRED from a resolvable exception yields -1 with the
					 // resolution PendingIntent under location_resolution; any other failure
					 // yields -2 with an empty bundle.
					 if ((((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) &&
			            	(e instanceof ResolvableApiException)) {
			            	
			                bundle.putParcelable("location_resolution", ((ResolvableApiException) e).getResolution());
			                receiver.send(-1, bundle);
			        } else {
			         	receiver.send(-2, bundle);
			        }
				}
				
			});
        
    }
    
    public void reverseGeocode(Location loc, final ResultReceiver receiver) {
    	// Codes: 0 address found, -3 no match, -2 geocoder I/O failure, -1 invalid coordinates, -4
    	// no location given; address stays null for every code but 0.
    	int result = 0;
    	Address address = null;
    	
    	if (loc !=null) {
	        Geocoder geo = new Geocoder(context, Locale.getDefault());
	    
	    	try {
	        
	    		// Asks for at most one address; this geocoder call blocks until it returns or
	    		// throws.
	    		List<Address>listAddress = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	          
	    		if (listAddress != null && listAddress.size() != 0) {
	    			address = listAddress.get(0);
	    		} else {
	                  result = -3;
	    		}
	    		
	    	} catch (IOException ioe1) {
	    		Log2.warn(TAG, "geocode service not available " + ioe1.getMessage());
	    		result = -2;
	    	} catch (IllegalArgumentException ia2){
	          	Log2.warn(TAG, "Invalid latitude or longitude used " +
	          			loc.getLatitude() + "," + loc.getLongitude() + " " + ia2.getMessage());
	          	result = -1;
	    	}
    	} else {
    		Log2.warn(TAG, "No location data provided");
    		result = -4;
    	}
        
        sendResult(receiver, result, "location_address", address);
    }
    
    public void requestLocation(final ResultReceiver receiver) {
        try {
            // Reads the cached last known location rather than requesting a fresh fix with
            // locationRequest.
            fusedClient.getLastLocation()
            	.addOnSuccessListener(new OnSuccessListener<Location>() {

					@Override
					public void onSuccess(Location location) {
						// Codes: 1 with the new location, -1 when none is cached or the task
						// fails, -2 when permission is missing; the failure codes carry
						// lastLocation as payload.
						if (location != null) {
							lastLocation = location;
		                    Log2.warn(TAG, "Location OK " + lastLocation);
		                    sendResult(receiver, 1, "location_coordinates", lastLocation);
						} else {
							Log2.warn(TAG, "Location null");
		                    sendResult(receiver, -1, "location_coordinates", lastLocation);
						}
						
					}
            		
            	})
            	.addOnFailureListener(new OnFailureListener() {

					@Override
					public void onFailure(Exception e) {
						Log2.warn(TAG,"Failed to get location " + e.getMessage());
                        sendResult(receiver, -1, "location_coordinates", lastLocation);
					}
            		
            	});
        } catch (SecurityException se) {
            Log2.error(TAG, "Lost location permission." + se);
            sendResult(receiver, -2, "location_coordinates", lastLocation);
        }
    }
}
