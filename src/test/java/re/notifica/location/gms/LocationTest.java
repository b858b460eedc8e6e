/*
 * Exercises LocationManagerImpl through Robolectric's location manager, permission and geocoder
 * shadows, a static GeofencingClient registry, and geofence broadcasts sent to LocationReceiver,
 * then checks what the local service received. Device fields show which locations and auth status
 * were sent, and the service's trigger and event lists show region enters, exits and sessions.
 * Several tests relaunch Notificare against another address, or against a second service with no
 * location services, to test the guards.
 */
package re.notifica.location.gms;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.app.TestSupport;
import re.notifica.model.NotificareRegion;
import re.notifica.server.ServiceStandIn;

public class LocationTest extends TestSupport {

    /**
     * The cast reaches handleLocationUpdate, the geocoder and the inside-region checks directly.
     */
    private LocationManagerImpl lm() {
        return (LocationManagerImpl) notificare.getLocationManager();
    }

    /**
     * The service's stored record of the registered device; latitude is absent from it once the
     * library clears the location.
     */
    private JSONObject device() {
        return service.devices.get("device-1");
    }

    /**
     * Also turns on the location system feature, and called with no permissions it does only that.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    }

    /**
     * Delivers a location through the shadow to any registered update request, a minute after the
     * previous one.
     */
    private void simulate(double lat, double lng) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
    }

    private List<android.app.PendingIntent> requests() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdatePendingIntents();
    }

    /**
     * Builds the intent a geofence transition would deliver to LocationReceiver, carrying one
     * region id.
     */
    private void transition(int type, String regionId) {
        app.sendBroadcast(new Intent(app, LocationReceiver.class)
                .setAction("re.notifica.intent.action.GeofenceTransition")
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(List.of(regionId))));
        idle();
    }

    /**
     * Counts, under the list's own lock, the triggers of one type for one region that the service
     * received.
     */
    private long triggers(String trigger, String regionId) {
        synchronized (service.triggers) {
            return service.triggers.stream().filter(t -> t.optString("trigger").equals(trigger) && t.optString("region").equals(regionId)).count();
        }
    }

    /**
     * After this, with both permissions and a location at 52.0, 4.0, the two regions r-circle and
     * r-poly are registered as geofences.
     */
    private void enableAtCircle() throws Exception {
        registerDevice();
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        lm().enableLocationUpdates();
        simulate(52.0, 4.0);
        await(() -> GeofencingClient.getRegisteredGeofences().size() == 2);
    }

    /**
     * Callback for updateLocation calls whose outcome the checks read from the service instead.
     */
    private static final NotificareCallback<Boolean> IGNORE = new NotificareCallback<Boolean>() {
        @Override public void onSuccess(Boolean result) { }
        @Override public void onError(NotificareError error) { }
    };

    /** Guards: no feature, no app info, permission denied (clears the location); then first fix sent, then auth status. */
    @Test
    public void enableLocationUpdatesGuardsThenSendsFixAndAuthStatus() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        // Permissions alone are not enough: without the location feature, no update request is
        // made.
        lm().enableLocationUpdates();
        assertTrue(requests().isEmpty());
        grant();
        // A launch against this address leaves no application info, so enabling again requests
        // nothing.
        notificare.setApiBaseAddress("http://127.0.0.1:9/");
        notificare.launch(app);
        lm().enableLocationUpdates();
        assertTrue(requests().isEmpty());
        notificare.setApiBaseAddress(service.getBaseAddress());
        notificare.launch(app);
        await(() -> notificare.getApplicationInfo() != null);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        registerDevice();
        // Sends a location directly so there is one to clear; enabling with permissions denied
        // then removes latitude from the device.
        notificare.updateLocation(fix(52.0, 4.0), "NL", IGNORE);
        await(() -> device().has("latitude"));
        lm().enableLocationUpdates();
        await(() -> !device().has("latitude"));
        assertTrue(requests().isEmpty());
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        lm().enableLocationUpdates();
        assertEquals(1, requests().size());
        simulate(52.3, 4.9);
        await(() -> device().optDouble("longitude") == 4.9 && device().optDouble("latitude") == 52.3);
        // The first location is sent without an auth status, and only a later enable, with
        // background permission granted, sends always.
        assertFalse(device().has("locationServicesAuthStatus"));
        lm().enableLocationUpdates();
        await(() -> "always".equals(device().optString("locationServicesAuthStatus")));
    }

    /** Invalid fix ignored; only moves over 250 m sent, with country; geofences only with background permission. */
    @Test
    public void locationUpdateSendsFarMovesWithCountryAndRegistersGeofences() throws Exception {
        registerDevice();
        grant(ACCESS_FINE_LOCATION);
        lm().enableLocationUpdates();
        Address address = new Address(Locale.US);
        address.setCountryCode("NL");
        // The geocoder answers NL, which is sent as the country along with the location.
        shadowOf(lm().getGeocoder()).setFromLocation(List.of(address));
        simulate(52.0, 4.0);
        await(() -> device().optDouble("latitude") == 52.0 && "NL".equals(device().optString("country")));
        settle();
        // Fine permission without background permission registers no geofences.
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());
        Location last = lm().getLastKnownLocation();
        // Latitude 91 is out of range, so the update is ignored and the last known location stays
        // the same object.
        lm().handleLocationUpdate(fix(91, 4.0));
        assertSame(last, lm().getLastKnownLocation());
        // A move of 0.001 degrees, about 111 m, becomes the last known location but is not sent,
        // because it is under 250 m.
        simulate(52.001, 4.0);
        settle();
        assertEquals(52.001, lm().getLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(52.0, device().optDouble("latitude"), 1e-9);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // With background permission now granted, a move of about 1.1 km is sent and the two
        // regions become geofences.
        simulate(52.01, 4.0);
        await(() -> device().optDouble("latitude") == 52.01 && GeofencingClient.getRegisteredGeofences().size() == 2);
        assertEquals(Set.of("r-circle", "r-poly"), GeofencingClient.getRegisteredGeofences().keySet());
        // The polygon region is registered with a 1000 m radius.
        assertEquals(1000f, GeofencingClient.getRegisteredGeofences().get("r-poly").getRadius(), 0.01f);
    }

    /** Circle: one enter, session sent on exit; polygon entered outside is tracked, entered by a later fix. */
    @Test
    public void regionEnterAndExitThroughGeofenceIntents() throws Exception {
        enableAtCircle();
        transition(GEOFENCE_TRANSITION_ENTER, "r-circle");
        // A second enter for the same region sends no second trigger.
        transition(GEOFENCE_TRANSITION_ENTER, "r-circle");
        await(() -> triggers("re.notifica.trigger.region.Enter", "r-circle") == 1);
        // No event is sent on enter; the region session event comes only with the exit.
        assertTrue(service.events.isEmpty());
        // While the device is inside r-circle, that region is among the monitored beacon regions,
        // and it leaves them on exit.
        assertTrue(notificare.getMonitoredBeaconRegions().contains(notificare.getRegion("r-circle")));
        transition(GEOFENCE_TRANSITION_EXIT, "r-circle");
        await(() -> triggers("re.notifica.trigger.region.Exit", "r-circle") == 1 && service.events.size() == 1);
        assertTrue(notificare.getMonitoredBeaconRegions().isEmpty());
        JSONObject event = service.events.get(0);
        assertEquals("re.notifica.event.region.Session", event.getString("type"));
        assertEquals("r-circle", event.getString("region"));
        settle();
        assertEquals(1, triggers("re.notifica.trigger.region.Enter", "r-circle"));
        // Entering a polygon's geofence only tracks it, and there is no enter trigger until a
        // location falls inside the polygon itself.
        transition(GEOFENCE_TRANSITION_ENTER, "r-poly");
        settle();
        NotificareRegion poly = notificare.getRegion("r-poly");
        assertTrue(lm().isInsideGeofence(poly));
        assertFalse(lm().isInsideRegion(poly));
        assertEquals(0, triggers("re.notifica.trigger.region.Enter", "r-poly"));
        simulate(52.01, 4.0);
        await(() -> triggers("re.notifica.trigger.region.Enter", "r-poly") == 1);
        assertTrue(lm().isInsideRegion(poly));
    }

    /** An application without location services enables nothing; a later fetch drops unneeded geofences but the entered one. */
    @Test
    public void serviceGuardAndLaterFetchKeepsEnteredGeofence() throws Exception {
        // A second service whose application has an empty services object, so location updates
        // stay off.
        ServiceStandIn other = ServiceStandIn.start(new JSONObject().put("application", new JSONObject().put("services", new JSONObject())));
        try {
            notificare.setApiBaseAddress(other.getBaseAddress());
            notificare.launch(app);
            await(() -> notificare.getApplicationInfo() != null);
            grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
            lm().enableLocationUpdates();
            assertTrue(requests().isEmpty());
            notificare.setApiBaseAddress(service.getBaseAddress());
            notificare.launch(app);
            await(() -> notificare.getApplicationInfo() != null);
            enableAtCircle();
            transition(GEOFENCE_TRANSITION_ENTER, "r-circle");
            // After re-registering there, the next location drops r-poly's geofence but keeps
            // r-circle, which was entered.
            notificare.setApiBaseAddress(other.getBaseAddress());
            notificare.registerDevice("device-1", "user-1", "User");
            await(() -> other.devices.containsKey("device-1"));
            simulate(52.02, 4.0);
            await(() -> other.devices.get("device-1").has("latitude") && GeofencingClient.getRegisteredGeofences().size() == 1);
            assertEquals(Set.of("r-circle"), GeofencingClient.getRegisteredGeofences().keySet());
        } finally {
            other.stop();
        }
    }

    /** Disabling before starting clears nothing; after, clears location, geofences and updates; enabling again brings the geocoder back. */
    @Test
    public void disablingClearsLocationGeofencesAndUpdates() throws Exception {
        registerDevice();
        notificare.updateLocation(fix(52.0, 4.0), null, IGNORE);
        await(() -> device().has("latitude"));
        // Disabling before any enable leaves the sent location on the device.
        lm().disableLocationUpdates();
        settle();
        assertTrue(device().has("latitude"));
        enableAtCircle();
        assertEquals(1, requests().size());
        // Disabling after enable clears the device location, all geofences and the update request.
        lm().disableLocationUpdates();
        await(() -> !device().has("latitude"));
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());
        assertTrue(requests().isEmpty());
        lm().enableLocationUpdates();
        assertNotNull(lm().getGeocoder());
    }

    /** Saved state survives a new instance; the tracked polygon still tests its polygon, not its circle. */
    @Test
    public void enteredAndTrackedRegionsSurviveNewInstance() throws Exception {
        enableAtCircle();
        transition(GEOFENCE_TRANSITION_ENTER, "r-circle");
        transition(GEOFENCE_TRANSITION_ENTER, "r-poly");
        NotificareRegion circle = notificare.getRegion("r-circle");
        NotificareRegion poly = notificare.getRegion("r-poly");
        // A new instance reads the entered and tracked regions saved by the first one.
        LocationManagerImpl fresh = new LocationManagerImpl(app);
        // Both geofences count as entered, but the polygon region itself does not, since no
        // location has yet fallen inside the polygon.
        assertTrue(fresh.isInsideGeofence(circle));
        assertTrue(fresh.isInsideGeofence(poly));
        assertFalse(fresh.isInsideRegion(poly));
        // Latitude 52.005 lies inside the polygon's geofence but outside the polygon, so no enter
        // trigger is sent.
        fresh.handleLocationUpdate(fix(52.005, 4.0));
        settle();
        assertEquals(0, triggers("re.notifica.trigger.region.Enter", "r-poly"));
        fresh.handleLocationUpdate(fix(52.01, 4.0));
        await(() -> triggers("re.notifica.trigger.region.Enter", "r-poly") == 1);
        // A third instance sees the polygon as entered, so the new state was saved as well.
        assertTrue(new LocationManagerImpl(app).isInsideRegion(poly));
    }
}
