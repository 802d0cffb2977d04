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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.fragments.KeyProgrammerLocationFragment;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;

/**
 * Lets the user pick a key programmer by location: it hosts KeyProgrammerLocationFragment, asks
 * for fine location permission, and passes the first location fix to the fragment.
 */
public class KeyProgrammerLocationActivity extends AppCompatActivity {

    /**
     * Dismissed by locateUser, by the location listener, by the timeout runnable and by onDestroy.
     */
    private ProgressDialog progressDialog;
    private Location location;
    /**
     * Set only from permission checks and permission results. locateUser and getLocation read it
     * to decide whether to search.
     */
    private Boolean isThereGPS = false;
    private LocationListener locationListener;
    private LocationManager lm;
    /**
     * 0 equals Activity.RESULT_CANCELED, the code a screen returns when it finishes without
     * setting a result. So coming back from the system location settings by pressing back passes
     * this check.
     */
    private final static int RESULT_SETTINGS_CLOSED = 0;
    /**
     * Request code for the location settings screen opened from getLocation, matched in
     * onActivityResult.
     */
    private final static int REQUEST_LOCATION_SETTINGS = 10; // Para el listener
    /**
     * Request code for the runtime permission prompt, which asks for ACCESS_FINE_LOCATION.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1; // Para el permiso del usuario
    private Handler mHandler = new Handler();

    // Tiempo de espera de la búsqueda de localización
    // 15 segundos
    private static final int HANDLER_WAIT_LOCATION = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_programmer_location);

        // The fragment is added only when the layout has the container. On recreation the fragment
        // manager restores the existing fragment, and adding it again would stack a second copy.
        if (findViewById(R.id.authorisher_content) != null && savedInstanceState == null) {
            KeyProgrammerLocationFragment fragment = new KeyProgrammerLocationFragment();
            // The launching intent's extras become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.authorisher_content, fragment).commit();
        }

        initToolbar();
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = findViewById(R.id.toolbar_title);
            title.setText(R.string.key_programmer_location_title);
            setSupportActionBar(toolbar);

            LinearLayout backLayout = findViewById(R.id.toolbar_back_layout);
            backLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // Runs every time the activity becomes visible, so isThereGPS follows permission changes
        // made outside the app.
        super.onStart();
        // Comprobar los permisos para la localización.
        checkLocationPermission();
    }

    /*
    Dialog para comprobar si el usuario tiene aceptado el permiso del GPS
     */
    private void checkLocationPermission() {
        // Only fine location is checked here. Coarse alone counts as not granted.
        if (ContextCompat.checkSelfPermission(KeyProgrammerLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isThereGPS = false;
            // True after an earlier denial, so the rationale dialog is shown first and the prompt
            // only appears when the user accepts it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(KeyProgrammerLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
                alertDialog.setIconType(CustomAlertDialog.AlertDialogType.INFO);
                alertDialog.setMessage(getString(R.string.location_dialog_content));
                alertDialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(KeyProgrammerLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(KeyProgrammerLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else {
            isThereGPS = true;
        }

    }

    /*
    Respuesta del permiso de localización
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty result array means the request was interrupted; it is treated the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isThereGPS = true;
                } else {
                    isThereGPS = false;
                }
            }
        }
    }

    /*
    Respuesta del cuadro de diálogo, esté realiza tres acciones.
    1. Inicia el progressDialog
    2. Comprueba si hay permisos
    3. Solicita los agente de localización.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_SETTINGS_CLOSED && requestCode == REQUEST_LOCATION_SETTINGS) {
            // Relies on lm and locationListener set by getLocation, which is what opens the
            // settings screen; an activity recreated meanwhile lacks them, so getLocation sets them
            // up and searches.
            if (locationListener == null) {
                getLocation();
                return;
            }
            progressDialog = ProgressDialog.show(KeyProgrammerLocationActivity.this, "",
                    getResources().getString(R.string.location_dialog_description), true);

            checkLocationPermission();

            // Updates here use 0 ms and 0 m minimums.
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                // The timeout is scheduled only inside the network branch.
                stopLocation();
            }
        }
    }

    /*
    Comprueba donde esta el usuario y carga el listado con esa ubicación
     */
    public void locateUser() {
        //Esconder el cuadro de diálogo
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Without permission, only a toast is shown and no search starts.
        if (isThereGPS) {
            getLocation();
        } else {
            Toast.makeText(this, R.string.location_toast_message, Toast.LENGTH_LONG).show();
        }
    }

    /*
        Desactiva la monitorización con el fragmento
         */
    public void stopLocationManager() {
        //Permiso de la geolocalización
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        lm.removeUpdates(locationListener);
    }

    public void getLocation() {
        // lm and locationListener are created here and reused by onActivityResult and
        // stopLocationManager.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A listener of an earlier search would stay registered once replaced.
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location newLocation) {
                //Esconder el cuadro de dialago
                progressDialog.dismiss();
                Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.authorisher_content);
                // The fix is forwarded only when the container holds the list fragment, and
                // updates are removed only in that case.
                if (newFragment instanceof KeyProgrammerLocationFragment) {
                    ((KeyProgrammerLocationFragment) newFragment).getListByLocation(String.valueOf(newLocation.getLatitude()), String.valueOf(newLocation.getLongitude()));

                    //Desactivamos el monitor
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

        // When neither provider is enabled, the user is sent to the system settings. The result
        // comes back to onActivityResult with REQUEST_LOCATION_SETTINGS.
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            // Comprobar permisos
            checkLocationPermission();
            if (isThereGPS) {
                // Pregunto por la última localización recibida
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS);

        } else { // Si el GPS o la RED que geolocaliza están funcionando entonces me suscribo
            // a los proveedores de localización
            progressDialog = ProgressDialog.show(KeyProgrammerLocationActivity.this, "",
                    getResources().getString(R.string.location_dialog_description), true);

            // 0 ms minimum interval and 10 m minimum distance between updates.
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, locationListener);
            if (lm != null) {
                // Actualizando la ubicación exacta
                Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locationGPS != null) {
                    // The last GPS fix is stored in the field only; it is not sent to the
                    // fragment.
                    location = locationGPS;
                }
            }
            // Ejecutando el tiempo para detener la ejecución de búsqueda.
            stopLocation();
        }
    }

    /*
    Programa un aviso de error si al terminar el tiempo de espera la búsqueda sigue en curso.
     */
    private void stopLocation() {

        // After 15 s, if the dialog is still showing, no fix has arrived, because the listener
        // dismisses it on the first fix. In that case the error dialog offers to ask for
        // permission again.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    final CustomAlertDialog dialog = new CustomAlertDialog(KeyProgrammerLocationActivity.this);
                    dialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
                    dialog.setMessage(getString(R.string.dialog_not_location_description));
                    dialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(KeyProgrammerLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                        }
                    });
                    dialog.show();
                }
            }
        };
        // An earlier search's timeout would otherwise end this search early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(r, HANDLER_WAIT_LOCATION);
    }

    @Override
    protected void onDestroy() {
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
