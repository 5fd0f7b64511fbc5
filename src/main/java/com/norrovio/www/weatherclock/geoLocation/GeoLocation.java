package com.norrovio.www.weatherclock.geoLocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Hands one location fix to a LocationResult: the last known one at once when there is one,
 * otherwise the next update of the GPS provider, or of the network provider when GPS is off.
 * The caller must hold the location permission.
 */
public class GeoLocation {

    /**
     * Returns false when neither the GPS nor the network provider is enabled; no fix will come.
     */
    public boolean getLocation(Context context, final LocationResult result) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        // GPS is preferred; the network provider is used only when GPS is off.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return false;
        }

        // A last known fix is used whatever its age.
        Location last = lm.getLastKnownLocation(provider);
        if (last != null) {
            result.gotLocation(last);
            return true;
        }
        // Interval 0 and distance 0, so the first update is taken. The listener removes itself, so
        // only one fix is delivered, on the main thread.
        lm.requestLocationUpdates(provider, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lm.removeUpdates(this);
                result.gotLocation(location);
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
        }, Looper.getMainLooper());
        // True means only that a fix was asked for; it may never come.
        return true;
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
