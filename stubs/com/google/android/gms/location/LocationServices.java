// Stand-in for Play services' LocationServices (served only as an AAR, which Maven puts on no class
// path): hands out the fused location client and the geofencing client stand-ins.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
