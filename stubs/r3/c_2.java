// Stand-in for Play services' GeofencingClient, under its minified name. Geofencing is a device
// service, so this keeps the registered geofences (r3.b_2) device-wide, with the PendingIntent each
// was added for; it monitors nothing, and the host delivers transitions to that intent.
package r3;

import a4.i_2;
import android.app.PendingIntent;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c_2 {
    private static final Map<String, b_2> sGeofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> sIntents = new LinkedHashMap<>();

    c_2() {
    }

    public i_2<Void> l(e_2 request, PendingIntent pendingIntent) {
        synchronized (sGeofences) {
            for (b_2 geofence : request.getGeofences()) {
                sGeofences.put(geofence.g(), geofence);
                sIntents.put(geofence.g(), pendingIntent);
            }
        }
        return i_2.forResult(null);
    }

    public i_2<Void> m(PendingIntent pendingIntent) {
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
        return i_2.forResult(null);
    }

    public i_2<Void> n(List<String> requestIds) {
        synchronized (sGeofences) {
            for (String id : requestIds) {
                sGeofences.remove(id);
                sIntents.remove(id);
            }
        }
        return i_2.forResult(null);
    }

    /** The registered geofences by request id, for the host and tests. */
    public static Map<String, b_2> getRegisteredGeofences() {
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
