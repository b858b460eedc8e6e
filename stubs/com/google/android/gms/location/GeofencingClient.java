// Stand-in for Play services' GeofencingClient (served only as an AAR, which Maven puts on no
// class path). Geofencing is a device service, so this keeps the registered geofences device-wide,
// with the PendingIntent each was added for; it monitors nothing, and the host delivers
// transitions to that intent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Geofence> sGeofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> sIntents = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sGeofences) {
            for (Geofence geofence : request.getGeofences()) {
                sGeofences.put(geofence.getRequestId(), geofence);
                sIntents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (sGeofences) {
            Iterator<Map.Entry<String, PendingIntent>> it = sIntents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingIntent> entry = it.next();
                if (entry.getValue().equals(pendingIntent)) {
                    sGeofences.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (sGeofences) {
            for (String id : requestIds) {
                sGeofences.remove(id);
                sIntents.remove(id);
            }
        }
        return Task.forResult(null);
    }

    /** The registered geofences by request id, for the host and tests. */
    public static Map<String, Geofence> getRegisteredGeofences() {
        synchronized (sGeofences) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(sGeofences));
        }
    }

    public static void reset() {
        synchronized (sGeofences) {
            sGeofences.clear();
            sIntents.clear();
        }
    }
}
