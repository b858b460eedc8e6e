// Stand-in for Play services' GeofencingRequest (served only as an AAR, which Maven puts on no
// class path): carries geofences to the GeofencingClient stand-in. The initial trigger is accepted
// but not kept.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
