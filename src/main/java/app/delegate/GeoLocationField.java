/*
 * Turns a text input into a location picker: a tap in the field's trailing padding area, when the
 * permission check passes, starts a location request, animates dots in the field while it waits,
 * then reverse-geocodes the coordinates and writes "locality, country code" into it. Two
 * ResultReceivers chain the steps: the location receiver passes a Location to
 * Locator.reverseGeocode with the address receiver, and both deliver on the Handler made in the
 * constructor. The shared requesting flag keeps the dots loop alive, and the field stays disabled
 * from the request until a final result re-enables it.
 */
package app.delegate;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import app.device.Locator;
import app.device.PermissionHelper;
import app.log.Log2;
import app.util2.MediaUiUtils;

public class GeoLocationField {
    private static String TAG = "DelegateGeo";
    /**
     * Set by requestLocation and cleared when no location arrives or the address result comes in;
     * the dots runnable only reschedules itself while this is true.
     */
    private boolean requesting = false;
    private TextInputEditText locationField;
    private Handler handler;
    private final ResultReceiver locationReceiver;
    private final ResultReceiver addressReceiver;
    private Runnable dotsRunnable;

    public GeoLocationField(TextInputEditText field, PermissionHelper permissionHelper) {
        locationField = field;
        // A Handler built with no arguments uses the looper of the constructing thread, so the
        // receivers' callbacks and the dots loop run there; construct this on the UI thread.
        handler = new Handler();
        locationReceiver = new LocationResultReceiver(handler);
        addressReceiver = new AddressResultReceiver(handler);
        field.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a finger lift whose raw X lies at or past the view's right edge minus its
                // total end padding counts; for example, right 1000 and end padding 120 make any x
                // of 880 or more trigger.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getRawX() >= locationField.getRight() - locationField.getTotalPaddingEnd()) {
                    if (permissionHelper.checkPermissions()) {
                        requestLocation();
                    }
                    // The touch is consumed even if the permission check fails, so the field's own
                    // touch handling does not run for taps in that area.
                    return true;
                }
                return false;
            }
        });
        // Starting from an empty field the text cycles ".", "..", "..." and back to "." every 350
        // ms, because text of exactly dotCount characters is replaced by a single dot.
        dotsRunnable = new Runnable() {
            int dotCount = 3;
            long dotDelay = 350;
            @Override
            public void run() {
                // The loop ends on its own once the request finishes or the view leaves the
                // window, since no further tick is posted.
                if (requesting && locationField.isAttachedToWindow()) {
                    if (locationField.getText().length() == dotCount) {
                        locationField.setText(".");
                    } else {
                        locationField.append(".");
                    }
                    handler.postDelayed(dotsRunnable, dotDelay);
                }
            }
        };
    }
    public void requestLocation() {
        Log2.debug(TAG, "requestLocation");
        requesting = true;
        locationField.setEnabled(false);
        // Removing first keeps only one dots loop running when requestLocation is called again
        // while a request is still pending.
        handler.removeCallbacks(dotsRunnable);
        handler.post(dotsRunnable);
        Locator.peekInstance().requestLocation(locationReceiver);
    }
    private class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A null value under this key is treated as "no location".
            Location location = (Location) resultData.getParcelable("location_coordinates");
            // If the field has been detached the result is dropped; the dots loop has already
            // stopped because it checks attachment too.
            if (locationField.isAttachedToWindow()) {
                if (location != null) {
                    // requesting stays true here so the dots keep running through geocoding; the
                    // address receiver ends the request.
                    Locator.peekInstance().reverseGeocode(location, addressReceiver);
                } else {
                    requesting = false;
                    handler.removeCallbacks(dotsRunnable);
                    // Empties the dot text and re-enables the field so the user can tap again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            locationField.setText(""); // clear text
                            locationField.setEnabled(true);
                        }
                    });
                    MediaUiUtils.postViewToast(locationField, "Location not available");
                }
            }
        }
    }
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared even when detached, so any dot tick still pending stops rescheduling.
            requesting = false;
            if (locationField.isAttachedToWindow()) {
                handler.removeCallbacks(dotsRunnable);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the posted runnable runs later, by which time the
                        // view may have been detached.
                        if (locationField.isAttachedToWindow()) {
                            String locationText = "";
                            // Result code 0 is the success case and must carry an Address under
                            // "location_address"; for locality "Lyon" and country code "FR" the
                            // field shows "Lyon, FR", while any other code leaves it empty and
                            // shows a toast.
                            if (resultCode == 0) {
                                Address address = (Address) resultData.getParcelable("location_address");
                                locationText = address.getLocality() + ", " + address.getCountryCode();
                            } else {
                                MediaUiUtils.postViewToast(locationField, "Geo information not available ");
                            }
                            locationField.setText(locationText);
                            locationField.setEnabled(true);
                        }
                    }
                });
            }
        }
    }
}
