// Stand-in for Play services' GeofencingEvent (served only as an AAR, which Maven puts on no
// class path): reads a geofence transition intent as the device puts it (delivered by the host to
// the PendingIntent kept by the GeofencingClient stand-in).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** int: 1 enter, 2 exit, 4 dwell. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** String ArrayList of the triggering request ids. */
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int mTransition;
    private final List<String> mGeofenceIds;

    private GeofencingEvent(int transition, List<String> geofenceIds) {
        mTransition = transition;
        mGeofenceIds = geofenceIds;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                ids != null ? ids : new ArrayList<>());
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    /** The triggering geofences, each known here by its request id alone. */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : mGeofenceIds) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
