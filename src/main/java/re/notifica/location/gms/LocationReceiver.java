/*
 * Routes broadcasts to the shared location manager. A location-fix broadcast passes its newest fix
 * to handleLocationUpdate. A geofence-transition broadcast looks up each triggering geofence's
 * request id as a region id and calls handleRegionEnter or handleRegionExit. Nothing happens when
 * no location manager is loaded or the intent has no action, and any other action is ignored.
 */
package re.notifica.location.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import re.notifica.Notificare;
import re.notifica.location.LocationManager;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * Receives the location plug-in's PendingIntents: location fixes and geofence transitions, and
 * hands them to the location manager.
 */
public class LocationReceiver extends BroadcastReceiver {
    private static final String TAG = LocationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = Notificare.shared().getLocationManager();
        // Both checks come first: a switch on a null string throws NullPointerException, and
        // without a manager there is nowhere to deliver.
        if (locationManager == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "re.notifica.intent.action.LocationUpdated":
                // Only the last location of the result is passed on; any earlier fixes in the same
                // result are dropped.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null && result.getLastLocation() != null) {
                    locationManager.handleLocationUpdate(result.getLastLocation());
                }
                return;
            case "re.notifica.intent.action.GeofenceTransition":
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                for (Geofence geofence : event.getTriggeringGeofences()) {
                    // The geofence's request id is used as the region id. An unknown id is logged
                    // and skipped without stopping the loop over the other geofences.
                    NotificareRegion region = Notificare.shared().getRegion(geofence.getRequestId());
                    if (region == null) {
                        Log.w(TAG, "geofence transition for unknown region " + geofence.getRequestId());
                    } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        locationManager.handleRegionEnter(region);
                    } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        locationManager.handleRegionExit(region);
                    }
                }
                return;
            default:
                return;
        }
    }
}
