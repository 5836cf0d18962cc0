/*
 * Reads the device's last known position once, when the object is built, and never asks for
 * updates. The constructor first checks the location permissions, then the enabled providers, and
 * copies the coordinates of the first last-known fix it finds into the public fields.
 * canGetLocation reports whether a provider could be queried at all.
 */
package com.lanvatia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * The last known location of the device. latitude and longitude stay 0 when no provider has one.
 */
public class GPSTracker {
    public double latitude;
    public double longitude;
    /**
     * Set to true as soon as a usable provider is enabled, even when neither provider has a last
     * fix. Callers can therefore see true with latitude and longitude still 0.
     */
    private boolean canGetLocation;

    public GPSTracker(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // With neither permission granted, the constructor stops here, so canGetLocation stays
        // false and both coordinates stay 0.
        if (!fine && !coarse) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is considered only with the fine permission. The network provider is used with
        // either permission.
        boolean gpsEnabled = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            return;
        }
        canGetLocation = true;
        Location location = null;
        if (gpsEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // GPS is preferred; the network fix is a fallback only when GPS is off or has no last
        // location.
        if (location == null && networkEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }
}
