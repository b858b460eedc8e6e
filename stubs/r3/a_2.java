// Stand-in for Play services' FusedLocationProviderClient, under its minified name: hands on to
// android.location.LocationManager.
package r3;

import a4.i_2;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;

public class a_2 {
    private final LocationManager mLocationManager;

    a_2(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location over the enabled providers, or a null result. */
    public i_2<Location> l() {
        Location newest = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return i_2.forException(e);
        }
        return i_2.forResult(newest);
    }

    /** Fixes arrive at the PendingIntent under LocationManager.KEY_LOCATION_CHANGED. */
    public i_2<Void> n(LocationRequest request, PendingIntent pendingIntent) {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), pendingIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            return i_2.forException(e);
        }
        return i_2.forResult(null);
    }

    public i_2<Void> m(PendingIntent pendingIntent) {
        mLocationManager.removeUpdates(pendingIntent);
        return i_2.forResult(null);
    }
}
