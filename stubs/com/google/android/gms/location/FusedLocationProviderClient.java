// Stand-in for Play services' FusedLocationProviderClient (served only as an AAR, which Maven puts
// on no class path): hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location over the enabled providers, or a null result. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return Task.forException(e);
        }
        return Task.forResult(newest);
    }

    /** Fixes arrive at the PendingIntent under LocationManager.KEY_LOCATION_CHANGED. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), pendingIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            return Task.forException(e);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        mLocationManager.removeUpdates(pendingIntent);
        return Task.forResult(null);
    }
}
