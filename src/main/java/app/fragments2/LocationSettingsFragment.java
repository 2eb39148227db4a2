/*
 * Shows whether location access is available, the last stored location fix and report time, and a
 * switch for periodic location reporting. onViewCreated binds the views, reads the fix details
 * once from Preferences, wires the switch listeners and creates the LocationPermissionHelper with
 * this fragment as both host and listener. onStart then asks the helper to check location, and
 * onResume redraws the switches. Results come back through onLocationSettingsResult, which calls
 * updateSwitches, while onActivityResult and onRequestPermissionsResult hand the outcome back to
 * the helper. The settings and permission switches only start a request when turned on; the report
 * switch stores a preference and schedules or cancels ScheduleLocationService.
 */
package app.fragments2;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.audio.DefaultSettings;
import app.device.LocationPermissionHelper;
import app.device.Preferences;
import app.log.Log2;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.service.ScheduleLocationService;
import com.weldavia.ui.SwitchMutable;

import java.text.DateFormat;

// Location settings

public class LocationSettingsFragment extends Fragment
        implements LocationPermissionHelper.LocationListener {

    /**
     * Captured from getContext() in onViewCreated and used for the scheduling calls, so it is null
     * until the view exists.
     */
    private Context context;
    /**
     * Created at the very end of onViewCreated; onStart, onResume and both result callbacks
     * dereference it, so they rely on the view having been created first.
     */
    private LocationPermissionHelper locationPermissionHelper;

    /**
     * The settings and permission switches can only ask for something, never revoke it; the report
     * switch is the only one whose change is stored and acted on.
     */
    private SwitchMutable settingsSwitch;
    private SwitchMutable permissionSwitch;
    private SwitchMutable reportSwitch;
    /**
     * These four views are filled once by updateLocationInfo and are not refreshed while the
     * screen stays open.
     */
    private TextView locationFixTimeView;
    private TextView locationFixPositionView;
    private TextView locationFixAccuracyView;
    private TextView locationFixReportView;

    /**
     * Takes no arguments; the fragment reads all its state from the helper and Preferences.
     */
    public static Fragment newInstance() {
        return new LocationSettingsFragment();
    }

    /**
     * Recomputes all three switches from the helper's current answers. Example: available true and
     * granted false gives a checked, unclickable settings switch, an unchecked, clickable
     * permission switch and a disabled, unchecked report switch. The report switch shows checked
     * only when both hold and ScheduleLocationService reports a schedule, so the live schedule,
     * not the stored preference, decides its state.
     */
    private void updateSwitches() {
        boolean available = locationPermissionHelper.getLocationGranted();
        boolean granted = locationPermissionHelper.hasPermissions();
        Log2.debug("FragmentLocation", "updateSwitches available=" + available + " granted=" + granted);
        settingsSwitch.setCheckedQuietly(available, false);
        // Once a switch is on it becomes unclickable so it cannot be turned off here; while off it
        // stays clickable so a tap can start the request.
        settingsSwitch.setClickable(!available);
        permissionSwitch.setCheckedQuietly(granted, false);
        permissionSwitch.setClickable(!granted);
        // Reporting can only be toggled when both location availability and permission hold.
        reportSwitch.setEnabled(available && granted);
        boolean checked = (available && granted &&
                ScheduleLocationService.isScheduled(context));
        reportSwitch.setCheckedQuietly(checked, false);
    }

    /**
     * Reads four stored values and shows "NA" for each one that is missing. formatSameDayTime
     * prints only the time when the stamp falls on the same day as now, and the date otherwise.
     */
    private void updateLocationInfo() {

        long now = System.currentTimeMillis();

        // Time of last location fix
        long time = Preferences.getLong("location_time", 0);
        // A stored time of 0 counts as no fix recorded.
        if (time != 0)
            locationFixTimeView.setText(DateUtils.formatSameDayTime(time, now,
                    DateFormat.MEDIUM, DateFormat.MEDIUM));
        else
            locationFixTimeView.setText("NA");

        // Location of last location fix
        String location;
        double lon = Preferences.getDouble("location_longitude", DefaultSettings.sentinelValue);
        double lat = Preferences.getDouble("location_latitude", DefaultSettings.sentinelValue);
        // Both coordinates must differ from the sentinel; if either still holds it, the position
        // shows "NA". Example: lat 48.1 and lon 11.5 display as "48.1, 11.5", latitude first.
        if (lon != DefaultSettings.sentinelValue && lat != DefaultSettings.sentinelValue)
            location = lat + ", " + lon;
        else
            location = "NA";
        locationFixPositionView.setText(location);

        // Accuracy of last location fix
        float accuracy = Preferences.getFloat("location_accuracy", (float) -1);
        // A stored accuracy is shown in metres with an "m" suffix, e.g. 4.5 becomes "4.5m".
        if (accuracy != DefaultSettings.sentinelFloat)
            locationFixAccuracyView.setText(accuracy + "m");
        else
            locationFixAccuracyView.setText("NA");

        // Time of last location report
        time = Preferences.getLong("location_report_time", 0);
        // The report time follows the same rule as the fix time: 0 means no report yet.
        if (time != 0)
            locationFixReportView.setText(DateUtils.formatSameDayTime(time, now,
                    DateFormat.MEDIUM, DateFormat.MEDIUM));
        else
            locationFixReportView.setText("NA");
    }
    //----------------------------------------------------------------------------------------------
    //-- LocationPermissionHelper.LocationListener implementation ----------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    public void onLocationSettingsResult(boolean available) {
        // The flag is only logged; updateSwitches asks the helper again rather than using it.
        Log2.debug("FragmentLocation", "onLocationAvailable " + available);
        updateSwitches();
    }

    /**
     * Incoming locations are ignored here, so the fix details are not refreshed live.
     */
    @Override
    public void onLocationUpdated(Location location) {
    }

    @Override
    public void onLocationRequested() {
        // Do nothing
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log2.debug("FragmentLocation", "onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request code 1401 is handled, and the result code is not inspected;
        // the location check simply runs again with both flags false.
        if (requestCode == 1401) {
            locationPermissionHelper.checkLocation(false, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_location, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("FragmentLocation", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           final @NonNull int[] grantResults) {
        Log2.debug("FragmentLocation", "onRequestPermissionsResult");
        // Only the request code and grant results reach the helper; the permission names are
        // dropped.
        locationPermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume so any change made while the fragment was paused shows on
        // return.
        updateSwitches();
        Log2.debug("FragmentLocation", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the check with both flags false, while the settings switch listener passes true as
        // the first flag.
        locationPermissionHelper.checkLocation(false, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();

        // Find view components
        locationFixTimeView = view.findViewById(R.id.location_fix_time);
        locationFixPositionView = view.findViewById(R.id.location_fix_position);
        locationFixAccuracyView = view.findViewById(R.id.location_fix_accuracy);
        locationFixReportView = view.findViewById(R.id.location_fix_report);
        settingsSwitch = view.findViewById(R.id.location_settings_button);
        permissionSwitch = view.findViewById(R.id.location_permission_button);
        reportSwitch = view.findViewById(R.id.location_report_switch);

        // Initialize switches
        settingsSwitch.setClickable(false);
        permissionSwitch.setClickable(false);
        reportSwitch.setEnabled(false);

        // Initialize listeners
        settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log2.debug("FragmentLocation", "mSwitchSettings onCheckedChanged " + isChecked);
                // Only the off-to-on change starts a request; turning the switch off does nothing
                // here.
                if (isChecked) {
                    locationPermissionHelper.checkLocation(true, false);
                }
            }
        });
        permissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log2.debug("FragmentLocation", "mSwitchPermission onCheckedChanged " + isChecked);
                // As with the settings switch, only turning it on asks for the permission.
                if (isChecked) {
                    locationPermissionHelper.checkPermissions();
                }
            }
        });
        reportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored before scheduling, for both on and off.
                Preferences.putBoolean("location_report_enabled", isChecked);
                Log2.debug("FragmentLocation", "mSwitchReport onCheckedChanged " + isChecked);
                if (isChecked) {
                    ScheduleLocationService.schedule(context);
                } else {
                    ScheduleLocationService.cancel(context);
                }
            }
        });

        // Initialize UI
        MediaUiUtils.setActionBarTitle(context,
                getString(R.string.location_settings));

        // Fix details are read once, here; nothing else calls this method.
        updateLocationInfo();

        // Created after the listeners are set, and before onStart and onResume use it.
        locationPermissionHelper = new LocationPermissionHelper(this, this, R.string.permission_location_rationale);
    }
}
