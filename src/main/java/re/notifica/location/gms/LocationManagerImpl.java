/*
 * Tracks the device's location through Google Play services and turns location fixes and geofence
 * transitions into region enter and exit triggers, region sessions, server location updates and
 * passbook relevance checks. enableLocationUpdates runs its guards, creates the clients and calls
 * startLocationUpdates. That method sends the cached fix through the location PendingIntent and
 * then requests periodic updates, which handleLocationUpdate processes. Circular regions trigger
 * directly on geofence transitions. Polygon regions are first marked as inside their geofence and
 * tracked, and handleLocationUpdate tests each tracked polygon against every fix. Entered geofence
 * IDs, entered regions and tracked regions are kept as JSON arrays in a private SharedPreferences
 * file: the constructor reloads them and every setter rewrites them. After a successful server
 * update the nearest regions are fetched, and refreshGeofences reconciles the registered geofences
 * with them.
 */
package re.notifica.location.gms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.location.LocationManager;
import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

@Keep
public class LocationManagerImpl implements LocationManager {

    private static final String TAG = LocationManagerImpl.class.getSimpleName();

    private static final String SETTINGS_PREFERENCES = "re.notifica.preferences.Settings";

    /**
     * Name of the private SharedPreferences file returned by getSavedState, which holds the three
     * JSON-encoded sets whose keys follow.
     */
    private static final String SAVED_STATE_PREFERENCES = "re.notifica.preferences.SavedState";

    /**
     * The entered geofence IDs are stored as an array of strings; the entered and tracked regions
     * are stored as arrays of region JSON objects.
     */
    private static final String SAVED_STATE_KEY_ENTERED_GEOFENCES = "enteredGeofences";
    private static final String SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS = "enteredNotificareRegions";
    private static final String SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS = "trackedNotificareRegions";

    private static final String SETTINGS_KEY_LOCATION_UPDATES = "locationUpdates";

    /**
     * Distance in meters, since Location.distanceTo returns meters, that a fix must be from the
     * last fix the server accepted before shouldUpdateLocation allows another server update.
     */
    public static final int LOCATION_UPDATES_API_UPDATE_SMALLEST_DISPLACEMENT = 250;

    private Context mContext;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private GeofencingClient mGeofencingClient;
    private Geocoder mGeocoder;

    /**
     * Both are broadcasts to LocationReceiver with request code 0; their different actions keep
     * them distinct PendingIntents, so removing one never cancels the other.
     */
    private PendingIntent mLocationPendingIntent;
    private PendingIntent mGeofencePendingIntent;

    /**
     * mLastKnownLocation is the latest fix with valid coordinates seen by handleLocationUpdate.
     * mLastUpdatedLocation is the last fix the server accepted: it is the reference point for the
     * displacement check and is reset to null only after the server confirms a location clear.
     */
    private Location mLastKnownLocation;
    private Location mLastUpdatedLocation;

    /**
     * Geofences from the last refresh. It stays null until the first refreshGeofences call, and
     * refreshGeofences uses that null to tell the first run from later diffs.
     */
    private List<Geofence> mGeofences;

    /**
     * Geofence state is keyed by region ID string, while the two region sets are keyed by region
     * object, so their membership depends on NotificareRegion equality. Tracked regions are
     * polygons whose geofence has been entered; handleLocationUpdate tests them against every fix.
     */
    private Set<String> mEnteredGeofenceIds;
    private Set<NotificareRegion> mEnteredRegions;
    private Set<NotificareRegion> mTrackedRegions;

    /**
     * Open region sessions keyed by region ID. Unlike the entered and tracked sets, this map is
     * kept only in memory and starts empty for each instance.
     */
    private Map<String, NotificareRegionSession> mRegionSessions = new HashMap<>();

    /**
     * mLocationUpdatesStarted becomes true only when requestLocationUpdates succeeds.
     * mGeofencingStarted becomes true once refreshGeofences passes its background-permission
     * check. stopLocationUpdates resets both.
     */
    private boolean mLocationUpdatesStarted;
    private boolean mGeofencingStarted;

    /**
     * Builds both PendingIntents and restores the persisted sets; the location clients are created
     * later, in enableLocationUpdates. FLAG_CANCEL_CURRENT cancels any matching PendingIntent that
     * already exists before the new one is made.
     */
    public LocationManagerImpl(@NonNull Context context) {
        mContext = context;

        Intent locationIntent = new Intent(mContext, LocationReceiver.class);
        locationIntent.setAction("re.notifica.intent.action.LocationUpdated");
        mLocationPendingIntent = PendingIntent.getBroadcast(mContext, 0, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent geofenceIntent = new Intent(mContext, LocationReceiver.class);
        geofenceIntent.setAction("re.notifica.intent.action.GeofenceTransition");
        mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, geofenceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Because the flags are restored, after a restart a region already marked inside does not
        // pass the "not entered" checks again, so its enter trigger is not repeated.
        mEnteredGeofenceIds = loadEnteredGeofences();
        mEnteredRegions = loadEnteredRegions();
        mTrackedRegions = loadTrackedRegions();
    }

    /**
     * Checks only the FEATURE_LOCATION system feature; the service flag and the permissions are
     * checked separately in enableLocationUpdates.
     */
    public boolean checkLocationSupport() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            Log.w(TAG, "location support requires location hardware");
            return false;
        }

        return true;
    }

    @Override
    public void disableLocationUpdates() {
        Log.i(TAG, "Disabling location updates");

        // Stops only when updates actually started. The geocoder is created again on the next
        // enable.
        if (mLocationUpdatesStarted) {
            stopLocationUpdates();
        }

        mGeocoder = null;
    }

    /**
     * The guards run in order and each returns early; only the permission failure has side
     * effects. A repeat call skips client creation, and startLocationUpdates then reports the
     * authorization status instead of requesting updates again.
     */
    @Override
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void enableLocationUpdates() {

        /*
         * Check that the application info was successfully retrieved.
         */

        if (Notificare.shared().getApplicationInfo() == null) {
            Log.w(TAG, "enableLocationUpdates was called before applicationInfo was loaded");
            return;
        }

        /*
         * Check for location support.
         */

        if (!checkLocationSupport()) {
            Log.w(TAG, "enabling location has no effect on this device");
            return;
        }

        /*
         * Check if location services have been enabled.
         */

        if (!Notificare.shared().hasServiceEnabled("locationServices")) {
            Log.w(TAG, "location service not enabled");
            return;
        }

        /*
         * Verify that location permission has been granted by user.
         */

        if (!Notificare.shared().hasForegroundLocationPermissionGranted()) {
            Log.w(TAG, "location permission denied by user");

            // The local fix is dropped at once, but mLastUpdatedLocation is cleared only in the
            // success callback, so a failed server clear keeps the old displacement reference.
            mLastKnownLocation = null;

            Notificare.shared().clearLocation(new NotificareCallback<Boolean>() {
                @Override
                public void onError(@NonNull NotificareError e) {
                    Log.e(TAG, "error clearing location");
                }

                @Override
                public void onSuccess(@Nullable Boolean response) {
                    Log.d(TAG, "cleared location because location permission was denied");

                    mLastUpdatedLocation = null;
                }
            });

            return;
        }

        /*
         * Initialize the location and geo-fencing clients.
         */

        if (mFusedLocationProviderClient == null) {
            // Runs only while no location client exists.
            Log.i(TAG, "Enabling location updates");

            Log.i(TAG, "start new fused location client");
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

            Log.i(TAG, "start new geofencing client");
            mGeofencingClient = LocationServices.getGeofencingClient(mContext);
        }

        // Also after a disable, which nulls it; it stays null where Geocoder.isPresent() is false.
        if (mGeocoder == null && Geocoder.isPresent()) {
            Log.i(TAG, "start new geocoder");
            mGeocoder = new Geocoder(mContext);
        }

        /*
         * Start location updates.
         */

        startLocationUpdates();
    }

    /**
     * Logs the session through the event logger and then removes it. It does nothing when no
     * session is open for the ID, so a second exit for the same region logs nothing.
     */
    public void endRegionSession(String regionId) {
        if (mRegionSessions.containsKey(regionId)) {
            Notificare.shared().getEventLogger().logRegionSession(mRegionSessions.get(regionId));
            mRegionSessions.remove(regionId);
        }
    }

    public void endRegionSession(NotificareRegion region) {
        endRegionSession(region.getRegionId());
    }

    @Override
    @Nullable
    public Geocoder getGeocoder() {
        return mGeocoder;
    }

    @Override
    @Nullable
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    /**
     * Fetched on each call; Android returns the same SharedPreferences instance for a given file
     * name within a process.
     */
    public SharedPreferences getSavedState() {
        return mContext.getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The steps run in this order: validate the fix, record it, add it to open sessions, check
     * tracked polygons, update the server, then check pass relevance. Sessions are fed before the
     * polygon checks, so a session opened by this fix does not receive it through
     * updateRegionSessions; startRegionSession adds the cached fix asynchronously instead.
     */
    @Override
    public void handleLocationUpdate(@NonNull final Location location) {
        Log.i(TAG, "location update received, accuracy is " + location.getAccuracy());
        Log.d(TAG, "new location is " + String.valueOf(location.getLatitude()) + ',' + String.valueOf(location.getLongitude()));

        /*
         * Silently ignore locations with impossible coordinates.
         */

        if (location.getLatitude() > 90.0 || location.getLatitude() < -90.0 || location.getLongitude() > 180.0 || location.getLongitude() < -180.0) {
            Log.w(TAG, "received an invalid location " + String.valueOf(location.getLatitude()) + ',' + String.valueOf(location.getLongitude()));
            return;
        }

        /*
         * Persist the last known location.
         */

        mLastKnownLocation = location;

        /*
         * Check region sessions for the new location.
         */

        updateRegionSessions(location);

        /*
         * Check if any tracked regions may have been entered.
         */

        for (NotificareRegion region : mTrackedRegions) {
            // inside is the geometric test against this fix and entered is the persisted flag.
            // Only a mismatch produces a transition, so repeated fixes inside or outside the
            // polygon trigger nothing.
            boolean inside = region.contains(location);
            boolean entered = isInsideRegion(region);

            Log.d(TAG, "checking tracked region " + region.getName() + ", inside = " + inside + ", entered = " + entered);

            if (inside && !entered) {
                Log.d(TAG, "tracked region " + region.getName() + " now entered polygon");

                // The flag is persisted before the trigger call, so a fix that arrives before the
                // server answers already sees entered = true and does not trigger a second time.
                setInsideRegion(region);

                startRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onError(@NonNull NotificareError e) {
                        Log.e(TAG, "Error triggering region enter", e);
                    }

                    @Override
                    public void onSuccess(@Nullable Boolean response) {
                        Log.i(TAG, "Triggered polygon region enter");
                    }
                });

                Notificare.shared().startMonitoringBeacons(region);

            } else if (!inside && entered) {
                Log.d(TAG, "tracked region " + region.getName() + " now exited polygon");

                // The polygon exit is handled here, while the region stays tracked; it is
                // untracked only when handleRegionExit runs for its geofence.
                setOutsideRegion(region);

                endRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onError(@NonNull NotificareError e) {
                        Log.e(TAG, "Error triggering region exit", e);
                    }

                    @Override
                    public void onSuccess(@Nullable Boolean response) {
                        Log.i(TAG, "Triggered polygon region exit");
                    }
                });

                Notificare.shared().stopMonitoringBeacons(region);
            }
        }

        /*
         * Update the device's current location in Notificare.
         */

        if (Notificare.shared().getDeviceId() != null && shouldUpdateLocation(location)) {
            // A server update needs a registered device and more than 250 m of movement. country
            // stays null when there is no geocoder, no address is found, or geocoding throws.
            String country = null;

            if (mGeocoder != null) {
                try {
                    // Geocoder.getFromLocation runs synchronously on the calling thread. With
                    // maxResults 1, only the first address's ISO country code is sent.
                    List<Address> addressList = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    if (addressList != null && addressList.size() > 0) {
                        country = addressList.get(0).getCountryCode();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "could not reverse geocode the location");
                }
            }

            Notificare.shared().updateLocation(location, country, new NotificareCallback<Boolean>() {
                @Override
                public void onError(@NonNull NotificareError e) {
                    Log.e(TAG, "Error updating location", e);
                }

                @Override
                public void onSuccess(@Nullable Boolean response) {
                    // This is recorded on any successful reply, true or false, so the displacement
                    // reference moves even when the server reports no change; geofences are
                    // refetched only when the reply is true.
                    mLastUpdatedLocation = location;

                    if (response) {
                        Log.i(TAG, "Successfully updated location");

                        Notificare.shared().fetchNearestGeofences(location, new NotificareCallback<List<NotificareRegion>>() {
                            @Override
                            public void onError(@NonNull NotificareError e) {
                                Log.e(TAG, "Error fetching geofences", e);
                            }

                            @Override
                            public void onSuccess(@Nullable List<NotificareRegion> response) {
                                Log.i(TAG, "Nearest geofences fetched");

                                refreshGeofences(response);
                            }
                        });
                    } else {
                        Log.i(TAG, "No need to update location");
                    }
                }
            });
        }

        /*
         * Relevancy for passbooks based on location.
         */

        if (Notificare.shared().getPassbookManager() != null) {
            // Pass relevance runs on every valid fix, whatever the 250 m threshold and the device
            // registration say.
            Notificare.shared().getPassbookManager().updateRelevantPasses(location);
        }
    }

    /**
     * For a circular region, the first enter marks the geofence, opens a session and triggers. For
     * a polygon region, the geofence enter alone does not trigger; the polygon must also contain
     * the device. Circular regions and already-entered polygons fall through to
     * startMonitoringBeacons. The other polygon cases return early.
     */
    @Override
    public void handleRegionEnter(@NonNull final NotificareRegion region) {
        if (region.isPolygonRegion()) {
            Log.d(TAG, "onRegionEnter called for polygon region " + region.getRegionId() + "(" + region.getName() + ")");

            /*
             * Defer trigger until both the enter the geo-fence and the enter the polygon have been detected.
             */

            if (!isInsideGeofence(region) && !isInsideRegion(region)) {
                /*
                 * Mark the event for the location permanently.
                 */

                Log.d(TAG, "onRegionEnter: set inside geofence: " + region.getRegionId());
                // The geofence flag is set synchronously, before the asynchronous lookup, so a
                // duplicate enter broadcast fails the check above and returns at the
                // isInsideRegion branch.
                setInsideGeofence(region);

                /*
                 * Check the current location to determine if the event is valid.
                 */

                if (getCurrentLocation() != null) {
                    // Nothing more happens here if the location client does not exist yet.
                    // getLastLocation can yield null when no fix is cached; the region is then
                    // only tracked, and handleLocationUpdate decides on polygon entry later.
                    getCurrentLocation().addOnSuccessListener(location -> {

                        /*
                         * Accept the event.
                         */
                        if (location == null) {
                            trackRegion(region);
                            Log.d(TAG, "geofence entered, tracking for polygon entry");
                            return;
                        }

                        // When the cached fix is inside the polygon, the region is both tracked
                        // and marked entered. While it stays tracked, handleLocationUpdate can
                        // detect a later exit from the polygon.
                        if (region.contains(location)) {
                            Log.d(TAG, "polygon entered, tracking region " + region.getRegionId());

                            trackRegion(region);

                            setInsideRegion(region);

                            startRegionSession(region);

                            Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRegionId(), new NotificareCallback<Boolean>() {
                                @Override
                                public void onError(@NonNull NotificareError e) {
                                    Log.e(TAG, "Error triggering region enter", e);
                                }

                                @Override
                                public void onSuccess(@Nullable Boolean response) {
                                    Log.i(TAG, "Triggered polygon region enter");
                                }
                            });

                            Notificare.shared().startMonitoringBeacons(region);

                        } else {

                            /*
                             * Start tracking the region so that location updates check for polygon entry for as long as this location
                             * is in range.
                             */

                            trackRegion(region);
                            Log.d(TAG, "geofence entered, tracking for polygon entry");
                        }

                    });
                }

                // Beacon monitoring for this path starts inside the listener, and only when the
                // polygon is entered.
                return;

            } else if (!isInsideRegion(region)) {
                // The geofence is entered but the polygon is not, so handleLocationUpdate owns
                // polygon entry and nothing runs here.
                return;
            }

        } else {
            Log.d(TAG, "onRegionEnter called for circular region " + region.getRegionId() + "(" + region.getName() + ")");

            // A repeated enter for a circular region skips the trigger and the session but still
            // reaches startMonitoringBeacons below.
            if (!isInsideGeofence(region)) {

                /*
                 * Mark the event for the location permanently.
                 */

                setInsideGeofence(region);

                startRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onError(@NonNull NotificareError e) {
                        Log.e(TAG, "Error triggering region enter", e);
                    }

                    @Override
                    public void onSuccess(@Nullable Boolean response) {
                        Log.i(TAG, "Triggered circular region enter");
                    }
                });
            }
        }

        Notificare.shared().startMonitoringBeacons(region);
    }

    /**
     * A polygon region is always untracked, and its exit trigger fires only if both the geofence
     * flag and the polygon flag were set. A circular region fires only if its geofence flag was
     * set. Beacon monitoring is stopped in every case.
     */
    @Override
    public void handleRegionExit(@NonNull NotificareRegion region) {
        if (region.isPolygonRegion()) {
            Log.d(TAG, "onRegionExit called for polygon region " + region.getRegionId() + "(" + region.getName() + ")");

            /*
             * Untrack the region and process the event.
             */

            Log.d(TAG, "onRegionExit: untrack region " + region.getRegionId());
            // Untracked first, so later fixes stop testing this polygon even when no enter was
            // ever recorded for it.
            untrackRegion(region);

            /*
             * Verify if there is a previous enter event registered.
             */

            if (isInsideGeofence(region)) {
                Log.d(TAG, "onRegionExit: set outside geofence " + region.getRegionId());
                // The geofence flag is cleared even when the polygon was never entered, so the
                // next geofence enter is handled as a fresh one.
                setOutsideGeofence(region);

                if (isInsideRegion(region)) {
                    Log.d(TAG, "onRegionExit: set outside region " + region.getRegionId());
                    setOutsideRegion(region);

                    endRegionSession(region);

                    Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRegionId(), new NotificareCallback<Boolean>() {
                        @Override
                        public void onError(@NonNull NotificareError e) {
                            Log.e(TAG, "Error triggering region exit", e);
                        }

                        @Override
                        public void onSuccess(@Nullable Boolean response) {
                            Log.i(TAG, "Triggered polygon region exit");
                        }
                    });
                }
            }

        } else {
            Log.d(TAG, "onRegionExit called for circular region " + region.getRegionId() + "(" + region.getName() + ")");

            if (isInsideGeofence(region)) {
                setOutsideGeofence(region);

                endRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onError(@NonNull NotificareError e) {
                        Log.e(TAG, "Error triggering region exit", e);
                    }

                    @Override
                    public void onSuccess(@Nullable Boolean response) {
                        Log.i(TAG, "Triggered circular region exit");
                    }
                });
            }
        }

        Notificare.shared().stopMonitoringBeacons(region);
    }

    /**
     * Geofence membership is checked by region ID, so any region object with the same ID counts as
     * inside.
     */
    public boolean isInsideGeofence(@NonNull NotificareRegion region) {
        return mEnteredGeofenceIds.contains(region.getRegionId());
    }

    public boolean isInsideRegion(@NonNull NotificareRegion region) {
        return mEnteredRegions.contains(region);
    }

    /**
     * Each change rewrites the whole set to SharedPreferences with apply(), which writes to disk
     * asynchronously.
     */
    public void setInsideGeofence(@NonNull NotificareRegion region) {
        mEnteredGeofenceIds.add(region.getRegionId());
        storeEnteredGeofences(mEnteredGeofenceIds);
    }

    public void setInsideRegion(@NonNull NotificareRegion region) {
        mEnteredRegions.add(region);
        storeEnteredRegions(mEnteredRegions);
    }

    public void setOutsideGeofence(@NonNull NotificareRegion region) {
        mEnteredGeofenceIds.remove(region.getRegionId());
        storeEnteredGeofences(mEnteredGeofenceIds);
    }

    public void setOutsideRegion(@NonNull NotificareRegion region) {
        mEnteredRegions.remove(region);
        storeEnteredRegions(mEnteredRegions);
    }

    /**
     * Worked example: if the last accepted fix is 250.0 m away the result is false, and at 250.1 m
     * it is true. With no accepted fix yet, any non-null location gives true.
     */
    public boolean shouldUpdateLocation(@Nullable Location location) {
        return location != null && (mLastUpdatedLocation == null || location.distanceTo(mLastUpdatedLocation) > LOCATION_UPDATES_API_UPDATE_SMALLEST_DISPLACEMENT);
    }

    /**
     * The session is put in the map at once, and any open session with the same ID is overwritten.
     * Its first location is added later by the Task listener, and only if the client exists and a
     * cached fix comes back.
     */
    public void startRegionSession(@NonNull String regionId) {
        NotificareRegionSession session = new NotificareRegionSession(regionId);

        if (getCurrentLocation() != null) {
            getCurrentLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    session.addLocation(location);
                }
            });
        }

        mRegionSessions.put(regionId, session);
    }

    public void startRegionSession(@NonNull NotificareRegion region) {
        startRegionSession(region.getRegionId());
    }

    /**
     * Tracking is what makes handleLocationUpdate test a polygon on each fix; the set is persisted
     * so tracking survives a restart.
     */
    public void trackRegion(@NonNull NotificareRegion region) {
        mTrackedRegions.add(region);
        storeTrackedRegions(mTrackedRegions);
    }

    public void untrackRegion(@NonNull NotificareRegion region) {
        mTrackedRegions.remove(region);
        storeTrackedRegions(mTrackedRegions);
    }

    /**
     * Adds the fix to every open session, whichever region it belongs to.
     */
    public void updateRegionSessions(@NonNull Location location) {
        for (NotificareRegionSession session : mRegionSessions.values()) {
            session.addLocation(location);
        }
    }

    /**
     * Returns null until enableLocationUpdates has created the client, so every caller checks
     * before adding a listener. getLastLocation returns the cached fix without requesting a new
     * one.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private Task<Location> getCurrentLocation() {
        if (mFusedLocationProviderClient != null) {
            return mFusedLocationProviderClient.getLastLocation();
        }

        return null;
    }

    @NonNull
    private Set<String> loadEnteredGeofences() {
        // A missing key yields an empty set. A parse error is logged and returns whatever entries
        // were read before it.
        String data = getSavedState().getString(SAVED_STATE_KEY_ENTERED_GEOFENCES, null);
        Set<String> results = new HashSet<>();

        if (data != null) {
            try {
                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    results.add(array.getString(i));
                }

            } catch (JSONException e) {
                Log.e(TAG, "could not load entered geofences");
            }
        }

        return results;
    }

    /**
     * Same pattern as the geofence IDs, but each element is rebuilt through NotificareRegion's
     * JSONObject constructor.
     */
    @NonNull
    private Set<NotificareRegion> loadEnteredRegions() {
        String data = getSavedState().getString(SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS, null);
        Log.v(TAG, "loaded entered regions: " + data);

        Set<NotificareRegion> results = new HashSet<>();
        try {
            if (data != null) {
                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    results.add(new NotificareRegion(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not load entered regions: " + e.getMessage());
        }

        return results;
    }

    @NonNull
    private Set<NotificareRegion> loadTrackedRegions() {
        String data = getSavedState().getString(SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS, null);
        Log.v(TAG, "loaded tracked regions: " + data);

        Set<NotificareRegion> results = new HashSet<>();
        try {
            if (data != null) {
                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    results.add(new NotificareRegion(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not load tracked regions: " + e.getMessage());
        }

        return results;
    }

    /**
     * Turns the fetched regions into geofences. On the first run it replaces everything registered
     * under the geofence PendingIntent. Later runs remove stale IDs or add the new list. Without
     * background permission it returns before touching anything, leaving mGeofencingStarted false
     * so a later re-enable fetches again.
     */
    private void refreshGeofences(@Nullable List<NotificareRegion> regions) {
        /*
         * Verify the background location permission has been granted.
         */

        if (!Notificare.shared().hasBackgroundLocationPermissionGranted()) {
            Log.d(TAG, "Background location permission not granted, not adding geofences");
            return;
        }

        /*
         * At this point, we have the full list of regions that we should be monitoring.
         * We only need to refresh the geo-fences that are not currently in range.
         */

        Log.d(TAG, "Adding regions");
        // Set before registering, so a re-enable while updates are running skips its own fetch in
        // startLocationUpdates.
        mGeofencingStarted = true;

        Map<String, Geofence> neededGeofences = new HashMap<>();

        for (NotificareRegion region : regions) {
            // Every region, polygon included, is registered as a circle at its geometry point,
            // with getDistance as the radius in meters; polygon precision comes afterwards from
            // region.contains.
            Geofence geofence = new Geofence.Builder()
                    .setCircularRegion(region.getGeometry().getLatitude(), region.getGeometry().getLongitude(), region.getDistance().floatValue())
                    .setRequestId(region.getRegionId())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(Notificare.shared().getGeofenceResponsiveness())
                    .build();

            // Keyed by getRequestId(), so regions giving the same key collapse into one geofence and
            // the last one wins.
            neededGeofences.put(geofence.getRequestId(), geofence);
        }

        // First run, add all geofences.

        if (mGeofences == null) {
            // mGeofences is assigned before the removal because OnRemoveGeofencesSuccessListener
            // reads it when removal completes and then adds it. If removal fails, nothing is
            // added.
            mGeofences = new ArrayList<>(neededGeofences.values());

            if (mGeofencingClient != null) {
                mGeofencingClient.removeGeofences(mGeofencePendingIntent)
                        .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                        .addOnFailureListener(new OnRemoveGeofencesFailureListener());
            }

            return;
        }

        // Find the diff and add/delete geofences accordingly.

        List<String> removedGeofences = new ArrayList<>();

        // An old geofence is dropped only if it is no longer needed and not currently entered. For
        // example, old {A,B,C}, needed {A,D} and entered {B} give removed [C].
        for (Geofence gf : mGeofences) {
            if (!neededGeofences.containsKey(gf.getRequestId()) && !mEnteredGeofenceIds.contains(gf.getRequestId())) {
                removedGeofences.add(gf.getRequestId());
            }
        }

        // The list becomes exactly the needed set. In the example that is {A,D}, while B, being
        // entered, is left registered with the client.
        mGeofences = new ArrayList<>(neededGeofences.values());

        if (mGeofencingClient == null) {
            return;
        }

        // Removal and addition are exclusive here. When some IDs are removed, the remove success
        // listener adds the whole mGeofences list afterwards; otherwise the list is added
        // directly. Adding a geofence whose request ID is already registered replaces the existing
        // one.
        if (!removedGeofences.isEmpty()) {
            Log.d(TAG, "Removing old regions");

            mGeofencingClient.removeGeofences(removedGeofences)
                    .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                    .addOnFailureListener(new OnRemoveGeofencesFailureListener());

        } else if (!mGeofences.isEmpty()) {
            Log.d(TAG, "Adding new regions");

            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofences(mGeofences)
                    .setInitialTrigger(Notificare.shared().getGeofenceInitialTrigger())
                    .build();

            mGeofencingClient.addGeofences(request, mGeofencePendingIntent)
                    .addOnSuccessListener(new OnAddGeofencesSuccessListener())
                    .addOnFailureListener(new OnAddGeofencesFailureListener());
        }
    }

    /**
     * On the first call it reads the cached fix, sends it through the location PendingIntent, and
     * only then requests periodic updates, all inside one listener so that order holds. Once
     * updates have started, later calls only report the authorization status and may fetch
     * geofences.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private void startLocationUpdates() {
        Log.i(TAG, "Starting location updates");

        if (mFusedLocationProviderClient == null) {
            return;
        }

        if (!mLocationUpdatesStarted) {
            Log.i(TAG, "Getting initial location");

            mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    // The cached fix is wrapped in a LocationResult so it reaches the receiver in
                    // the same form as the periodic updates, which are sent to the same
                    // PendingIntent.
                    Intent intent = new Intent();

                    List<Location> locationArray = new ArrayList<>(1);
                    locationArray.add(location);

                    LocationResult result = LocationResult.create(locationArray);
                    intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", result);

                    try {
                        Log.i(TAG, "Sending current location as an update intent");
                        // The extras of this fill-in intent are merged into the PendingIntent's
                        // base intent, which supplies the action and target.
                        mLocationPendingIntent.send(mContext, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, "Error sending location update broadcast", e);
                    }

                } else {
                    Log.w(TAG, "no location found yet");
                }

                // Interval, fastest interval and smallest displacement come from the shared
                // configuration, and the priority is balanced power. Because the flag changes only
                // on success, a failed request makes the next enable run the whole initial-fix
                // sequence again.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(Notificare.shared().getLocationUpdatesInterval());
                locationRequest.setFastestInterval(Notificare.shared().getLocationUpdatesFastestInterval());
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setSmallestDisplacement(Notificare.shared().getLocationUpdatesSmallestDisplacement());

                mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationPendingIntent)
                        .addOnSuccessListener(v -> {
                            Log.i(TAG, "location updates started");
                            mLocationUpdatesStarted = true;
                        })
                        .addOnFailureListener(e -> Log.w(TAG, "location updates could not be started: " + e.getMessage()));
            });

        } else {
            /*
             * Update device to reflect the current location services authorization status.
             */

            Notificare.shared().updateLocationServicesAuthStatus(new NotificareCallback<Boolean>() {
                @Override
                public void onError(@NonNull NotificareError e) {
                    Log.e(TAG, "Error updating device", e);
                }

                @Override
                public void onSuccess(@Nullable Boolean response) {
                    Log.i(TAG, "Location services auth status updated");

                    // Geofences are fetched here only when none have been registered since the
                    // last stop, for example when background permission was granted after updates
                    // started. The fetch uses mLastKnownLocation, which is null until a valid fix
                    // has been handled.
                    if (Notificare.shared().hasBackgroundLocationPermissionGranted() && !mGeofencingStarted) {
                        Notificare.shared().fetchNearestGeofences(getLastKnownLocation(), new NotificareCallback<List<NotificareRegion>>() {
                            @Override
                            public void onError(@NonNull NotificareError e) {
                                Log.e(TAG, "Error fetching geofences", e);
                            }

                            @Override
                            public void onSuccess(@Nullable List<NotificareRegion> response) {
                                Log.i(TAG, "Nearest geofences fetched");

                                refreshGeofences(response);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The server clear runs asynchronously while the local lists are cleared at once. Every
     * geofence under the geofence PendingIntent is removed, and because mGeofences is now empty,
     * the remove success listener adds nothing back. mGeofences is emptied, not set to null, so
     * the next refresh takes the diff path, and with nothing to remove it adds the full new list.
     */
    private void stopLocationUpdates() {
        Log.i(TAG, "Stopping location updates");

        /*
         * Clear the current location in Notificare.
         */

        Notificare.shared().clearLocation(new NotificareCallback<Boolean>() {
            @Override
            public void onError(@NonNull NotificareError e) {
                Log.e(TAG, "Error clearing location: " + e.getMessage(), e);
            }

            @Override
            public void onSuccess(@Nullable Boolean response) {
                Log.i(TAG, "Cleared location");

                mLastUpdatedLocation = null;
            }
        });

        /*
         * Clear saved geofences.
         */

        if (mGeofences != null) {
            mGeofences.clear();
        }

        if (mEnteredGeofenceIds != null) {
            // Only the in-memory set is cleared here; the stored copy is left unchanged.
            mEnteredGeofenceIds.clear();
        }

        /*
         * Clear the geofences.
         */

        if (mGeofencingClient != null) {
            mGeofencingClient.removeGeofences(mGeofencePendingIntent)
                    .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                    .addOnFailureListener(new OnRemoveGeofencesFailureListener());
        }

        /*
         * Remove the location updates.
         */

        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationPendingIntent);
        }

        mLocationUpdatesStarted = false;
        mGeofencingStarted = false;
    }

    private void storeEnteredGeofences(Set<String> enteredGeofenceIds) {
        // JSONArray(Collection) writes the IDs as strings, in HashSet iteration order.
        JSONArray array = new JSONArray(enteredGeofenceIds);

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_ENTERED_GEOFENCES, array.toString());
        editor.apply();
    }

    /**
     * A region that fails to serialize is skipped, so it is absent from the stored set after the
     * next load.
     */
    private void storeEnteredRegions(Set<NotificareRegion> regions) {
        JSONArray array = new JSONArray();

        for (NotificareRegion region : regions) {
            try {
                array.put(region.toJSONObject());
            } catch (JSONException e) {
                Log.w(TAG, "error serializing region " + region.getRegionId());
            }
        }

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS, array.toString());
        editor.apply();
    }

    private void storeTrackedRegions(Set<NotificareRegion> regions) {
        JSONArray array = new JSONArray();

        for (NotificareRegion region : regions) {
            try {
                array.put(region.toJSONObject());
            } catch (JSONException e) {
                Log.w(TAG, "error serializing region " + region.getRegionId());
            }
        }

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS, array.toString());
        editor.apply();
    }

    /**
     * Only logs; the add request needs no follow-up.
     */
    private static class OnAddGeofencesSuccessListener implements OnSuccessListener<Void> {
        @Override
        public void onSuccess(Void unused) {
            Log.i(TAG, "Geofences added");
        }
    }

    private static class OnAddGeofencesFailureListener implements OnFailureListener {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error adding geofences: " + e.getMessage());
        }
    }

    /**
     * This class is an inner class, not static, because it reads the outer instance's mGeofences
     * and mGeofencingClient. It reads them when the removal completes, not when it was requested,
     * so changes made in between are what gets added.
     */
    private class OnRemoveGeofencesSuccessListener implements OnSuccessListener<Void> {
        @Override
        public void onSuccess(Void unused) {
            Log.i(TAG, "Geofences removed");

            if (mGeofences != null && mGeofences.size() > 0 && mGeofencingClient != null) {
                Log.d(TAG, "Adding new geofences");

                GeofencingRequest request = new GeofencingRequest.Builder()
                        .addGeofences(mGeofences)
                        .setInitialTrigger(Notificare.shared().getGeofenceInitialTrigger())
                        .build();

                mGeofencingClient.addGeofences(request, mGeofencePendingIntent)
                        .addOnSuccessListener(new OnAddGeofencesSuccessListener())
                        .addOnFailureListener(new OnAddGeofencesFailureListener());
            }
        }
    }

    /**
     * Only logs. After a failed removal the follow-up add never runs, so no geofences are
     * registered until the next refresh.
     */
    private static class OnRemoveGeofencesFailureListener implements OnFailureListener {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error removing geofences: " + e.getMessage());
        }
    }

}
