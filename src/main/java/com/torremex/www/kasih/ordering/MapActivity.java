/*
 * Asks for fine location permission on start, or reads the location at once when it is already
 * granted; the permission result leads into the same locate step. locate fills latitude, longitude
 * and globalAddress and shows the address, and the confirm button returns them only once
 * globalAddress is set. Until then a tap retries, requesting permission again or reading the
 * location again. Geocoding runs on the main thread inside locate.
 */
package com.torremex.www.kasih.ordering;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.GPSTracker;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Delivery location picker for AddNewAddress: takes the device's location, shows its address, and
 * on confirm returns "Latitude", "Longitude" and "GlobalAddress" with RESULT_OK. The address is
 * the Geocoder's first line, or the coordinates when the Geocoder has none.
 */
public class MapActivity extends BaseBlackActivity {

    /**
     * Request code checked in onRequestPermissionsResult to tell this permission request apart.
     */
    private static final int LOCATION_REQUEST = 17;

    private TextView addressText;
    private Button confirmButton;
    /**
     * Set only by locate; both stay 0.0 until a location is read.
     */
    private double latitude, longitude;
    /**
     * null means no location has been read yet; the confirm button depends on this.
     */
    private String globalAddress;

    private void setupViews() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), MapActivity.class, "MapActivity"));
        setContentView(R.layout.activity_map);
        toolbar = findViewById(R.id.toolbar);
        addressText = findViewById(R.id.addressText);
        confirmButton = findViewById(R.id.confirmButton);
        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.Map_st, null);
    }

    /**
     * Reads one location. With both providers off, the settings dialog is shown and nothing is
     * set; confirm then asks again.
     */
    private void locate() {
        // A new tracker on every call; GPSTracker decides whether a location can be read.
        GPSTracker gpsTracker = new GPSTracker(this);
        if (!gpsTracker.getCanGetLocation()) {
            gpsTracker.showSettingsAlert(this);
            return;
        }
        latitude = gpsTracker.getLatitude();
        longitude = gpsTracker.getLongitude();
        // The coordinates are the fallback text, for example "30.05, 31.23", replaced below when
        // the Geocoder finds an address line.
        globalAddress = latitude + ", " + longitude;
        try {
            // Asks for at most one result. IOException (network or I/O failure) and
            // IllegalArgumentException (coordinates out of range) are swallowed, so the coordinate
            // text stays.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            // An empty list or a null first line keeps the coordinates.
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                globalAddress = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException ignore) {
        }
        addressText.setText(globalAddress);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        if (hasLocationPermission()) {
            locate();
        } else {
            // The answer arrives in onRequestPermissionsResult; locate is not called here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing read yet: try again instead of returning an empty result.
                if (globalAddress == null) {
                    if (hasLocationPermission()) {
                        locate();
                    } else {
                        ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                    }
                    return;
                }
                Intent data = new Intent();
                // The coordinates are sent as strings built by concatenation, for example "30.05",
                // so they must be read as String extras.
                data.putExtra("Latitude", "" + latitude);
                data.putExtra("Longitude", "" + longitude);
                data.putExtra("GlobalAddress", globalAddress);
                // RESULT_OK is set only here; leaving with back gives the caller RESULT_CANCELED.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request, or one with empty results because it was interrupted, does nothing;
        // the confirm button can ask again.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        }
    }
}
