/*
 * Shows a map with one marker at coordinates passed in the launching intent. onCreate reads the
 * latitude, longitude and site name as strings and asks the map fragment for its map; onMapReady
 * then parses the coordinates, places the titled marker and centres the camera at zoom 15. The
 * my-location layer is turned on only when a location permission is already granted; none is
 * requested here.
 */
package com.calnolix.mylockenforesb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calnolix.mylockenforesb.utils.Utils;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private String markerName;
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intent = getIntent();
        // The coordinates arrive as strings and are parsed only in onMapReady; both extras must be
        // present and numeric, or Double.parseDouble throws there.
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        markerName = intent.getStringExtra("site_name");

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        LatLng coordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        googleMap.addMarker(new MarkerOptions().position(coordinates).title(markerName));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 15));
        // Either fine or coarse permission is enough; setMyLocationEnabled throws a
        // SecurityException when neither is granted, so the check must stay in front of it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

    }
}
