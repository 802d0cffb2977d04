/*
 * Hosts a LocationSiteFragment under a toolbar and finds the device position for it. onStart
 * checks the fine-location permission and keeps the answer in isThereGPS. locateUser is the public
 * entry point: without the permission it only shows a toast, otherwise it runs getLocation.
 * getLocation registers one shared listener on the GPS and network providers, shows a progress
 * dialog and arms a ten-second timeout through stopLocation; if both providers are off it opens
 * the system location settings, and onActivityResult restarts the search on return. The first fix
 * goes to the fragment's getListByUserLocation as latitude and longitude strings, while a timeout
 * that fires first shows an error dialog instead.
 */
package com.calnolix.mylockenforesb;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.fragments.LocationSiteFragment;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;

public class SiteLocationActivity extends AppCompatActivity {

    /**
     * Shown while a search runs; dismissed by locateUser, the listener, the timeout and onDestroy.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Single listener shared by every search; getLocation replaces it, and a null value tells
     * onActivityResult that no search was set up in this instance.
     */
    private LocationListener locationListener;
    /**
     * Set only in getLocation, so stopLocationManager and onActivityResult rely on a search having
     * run first; onDestroy checks it for null.
     */
    private LocationManager lm;
    private Location location;
    /**
     * Holds only the timeout Runnable posted by stopLocation, so clearing all its callbacks
     * cancels just that timeout.
     */
    private Handler mHandler = new Handler();
    /**
     * Mirrors the fine-location permission: written by checkLocationPermission and
     * onRequestPermissionsResult, read by locateUser and getLocation.
     */
    private Boolean isThereGPS = false;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Delay in milliseconds for stopLocation's timeout: 10000 ms is ten seconds.
     */
    private static final int HANDLER_WAIT_LOCATION = 10000;
    /**
     * Request code for the location settings screen, matched in onActivityResult together with
     * RESULT_SETTINGS_CLOSED.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 10;
    private static final int RESULT_SETTINGS_CLOSED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_site_location);

        // The fragment is added only when the layout has its container and the activity starts
        // fresh; after recreation the fragment manager restores it, and adding again would stack a
        // second copy.
        if (findViewById(R.id.location_finder_content) != null) {
            if (savedInstanceState == null) {
                LocationSiteFragment locationFinderFragment = LocationSiteFragment.newInstance();
                // The launching intent's extras become the fragment's arguments.
                locationFinderFragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.location_finder_content, locationFinderFragment)
                        .commit();
            }
        }

        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setText(R.string.site_location_title);
        setSupportActionBar(toolbar);

        LinearLayout toolbarBack = findViewById(R.id.toolbar_back_layout);
        toolbarBack.setVisibility(View.VISIBLE);
        // The toolbar back area goes through onBackPressed, so it hides the keyboard just like the
        // system back key.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before leaving so it does not stay open over the previous screen.
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so a permission granted or revoked in system settings while the
        // activity was stopped is picked up.
        checkLocationPermission();
    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Reset so locateUser shows the toast until a grant arrives in
            // onRequestPermissionsResult.
            isThereGPS = false;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                CustomAlertDialog dialog = new CustomAlertDialog(this);
                // The permission is requested only when the user taps Accept on this rationale
                // dialog.
                dialog.setIconType(CustomAlertDialog.AlertDialogType.INFO);
                dialog.setMessage(getString(R.string.back_description));
                dialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(SiteLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else {
            isThereGPS = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked because only one permission is requested.
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    isThereGPS = true;
                } else {
                    isThereGPS = false;
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // lm and locationListener are set by getLocation, which opens this settings screen; an
        // activity recreated meanwhile lacks them, so getLocation sets them up and searches.
        if (resultCode == RESULT_SETTINGS_CLOSED && requestCode == REQUEST_LOCATION_SETTINGS) {
            if (locationListener == null) {
                getLocation();
                return;
            }
            // The progress dialog is shown before the listener is registered again, so the timeout
            // armed below has a dialog to test.
            progressDialog = ProgressDialog.show(SiteLocationActivity.this, "", getResources().
                    getString(R.string.location_dialog_description), true);

            // Refreshes isThereGPS and, without the permission, asks for it again.
            checkLocationPermission();
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // minTime and minDistance are both 0 here, so every update is delivered.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
            // Arms the ten-second timeout for this restarted search.
            stopLocation();
        }
    }

    /**
     * Clears any dialog left from a previous search before starting a new one.
     */
    public void locateUser() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (isThereGPS) {
            getLocation();
        } else {
            Toast.makeText(SiteLocationActivity.this, R.string.location_toast_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unregisters the shared listener; called after the first fix and from the timeout dialog's
     * button.
     */
    public void stopLocationManager() {
        checkLocationPermission();
        lm.removeUpdates(locationListener);
    }

    /**
     * Builds a fresh listener, then either registers it on the providers the device has or, with
     * GPS and network both disabled, sends the user to the location settings screen.
     */
    public void getLocation() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A listener of an earlier search would stay registered once replaced.
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Dismissing the dialog also makes the pending timeout in stopLocation find it not
                // showing and do nothing.
                progressDialog.dismiss();
                Fragment fragment = getSupportFragmentManager().
                        findFragmentById(R.id.location_finder_content);

                // Updates are removed only when the container holds a LocationSiteFragment;
                // otherwise the listener keeps receiving fixes.
                if (fragment instanceof LocationSiteFragment) {

                    LocationSiteFragment locationFinderFragment =
                            (LocationSiteFragment) fragment;
                    // Coordinates are passed as decimal strings via String.valueOf, so a latitude
                    // of 40.4168 becomes "40.4168".
                    locationFinderFragment.
                            getListByUserLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                    stopLocationManager();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // One enabled provider is enough; each registration below then checks only that the
        // provider exists on the device, not that it is enabled.
        if (gps_enabled || network_enabled) {
            progressDialog = ProgressDialog.show(SiteLocationActivity.this, "", getResources().
                    getString(R.string.location_dialog_description), true);

            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // minTime 0 ms and minDistance 10 metres.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
            }
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, locationListener);
            }
            if (lm != null) {
                // Keeps the last GPS fix, when one exists, in the location field.
                Location locNew = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locNew != null) {
                    location = locNew;
                }
            }

            stopLocation();
        } else {
            // Both providers are off: the permission state is refreshed and the settings screen is
            // opened; onActivityResult with REQUEST_LOCATION_SETTINGS resumes the search.
            checkLocationPermission();

            if (isThereGPS) {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
        }
    }

    /**
     * After HANDLER_WAIT_LOCATION ms, a dialog that is still showing means no fix arrived, so it
     * is replaced by an error dialog whose button removes the updates.
     */
    private void stopLocation() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // isShowing is false once the listener or locateUser has dismissed the dialog, so
                // a search that found a fix never shows the error.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(SiteLocationActivity.this);
                    customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
                    customAlertDialog.setMessage(getString(R.string.dialog_not_location_description));
                    customAlertDialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customAlertDialog.dismiss();
                            stopLocationManager();
                        }
                    });
                    customAlertDialog.show();
                }
            }
        };
        // Posted on the main thread, so the dialog is read and shown on the UI thread; an earlier
        // search's timeout is dropped first, or it would end this search early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(run, HANDLER_WAIT_LOCATION);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it cannot show a dialog on a destroyed activity, and
        // unregisters the listener so the system stops calling into it; the null check covers an
        // activity where no search ran.
        mHandler.removeCallbacksAndMessages(null);
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
