/*
 * Reads a one-off snapshot of the device location when constructed and exposes it through the
 * getters. The constructor calls getLocation, which checks which providers are enabled and briefly
 * registers this object for updates. It then takes the last known fix, network first and GPS only
 * if that gave none, and unregisters. Latitude and longitude fall back to their last stored
 * values, which are 0.0 before any fix. showSettingsAlert opens the system location settings
 * screen.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.torremex.www.kasih.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class GPSTracker extends Service implements LocationListener {
    private final Context context;
    protected LocationManager locationManager;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    Location lastLocation;
    /**
     * Set to true once either provider is enabled, even if no fix was found; a later getLocation
     * call never resets it to false.
     */
    boolean canGetLocation = false;
    double latitude;
    double longitude;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    public boolean getCanGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Reads from lastLocation when present, otherwise returns the last cached value, which is 0.0
     * if no fix was ever found.
     */
    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }


    /**
     * Can be called again to refresh. With the network provider on, a null last-known fix
     * overwrites lastLocation, while latitude and longitude keep their old values. Returns null
     * when no fix is known.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {
                this.canGetLocation = true;
                if (networkEnabled) {
                    try {
                        // Registration uses a 60000 ms minimum interval and a 10 m minimum
                        // distance. A missing location permission raises SecurityException, which
                        // is ignored here and leaves lastLocation as it was.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                        if (locationManager != null) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    } catch(SecurityException ex) {

                    }
                }

                // Fall back to GPS only when the network provider gave no location
                if (gpsEnabled) {
                    if (lastLocation == null) {
                        try {
                            // Same registration for GPS; a SecurityException here is logged
                            // instead of ignored.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                            }
                        } catch (SecurityException ex) {
                            Log.e("SecurityException", " 2 " + ex.toString());
                        }
                    }
                }
            }
            // The location is read once above, so the listener is not kept registered
            locationManager.removeUpdates(this);

        } catch (Exception ex) {
            // Any other failure, such as a null system service, is printed, and the method still
            // returns the current lastLocation.
            ex.printStackTrace();

        }
        return lastLocation;
    }

    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }


    /**
     * Not cancelable. Settings opens the system location source settings from the given activity,
     * and Cancel just closes the dialog.
     */
    public void showSettingsAlert(Activity a) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(a);
        builder.title(R.string.EnableGPS_st);
        builder.content(R.string.GPSSittings_st);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.positiveText(R.string.Settings_st);
        builder.negativeText(R.string.cancel_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                a.startActivity(intent);

            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                dialog.dismiss();
            }
        });
        builder.cancelable(false);
        builder.show();
    }


    /**
     * Left empty: updates are removed right after registering, so location changes are not
     * tracked.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }
}
