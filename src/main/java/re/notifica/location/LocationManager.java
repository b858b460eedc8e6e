package re.notifica.location;

import android.location.Geocoder;
import android.location.Location;

import re.notifica.model.NotificareRegion;

/**
 * The location plug-in that the core loads and hands out through Notificare.getLocationManager().
 */
public interface LocationManager {

    void disableLocationUpdates();

    void enableLocationUpdates();

    Geocoder getGeocoder();

    Location getLastKnownLocation();

    void handleLocationUpdate(Location location);

    void handleRegionEnter(NotificareRegion region);

    void handleRegionExit(NotificareRegion region);
}
