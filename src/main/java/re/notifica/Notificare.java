/*
 * The library's singleton core. launch must run first, because every other call uses the context
 * and managers it creates. All network work goes through execute: a callable runs on a cached
 * thread pool, and its result or error is posted to the callback on the main looper. send issues a
 * JSON HTTP request to the base address plus a relative path, and turns any status of 400 or more
 * into a NotificareError. Worker threads read mDeviceId and mApplicationInfo, which the
 * main-thread callbacks write, while mRegions is filled from workers. Device-scoped calls succeed
 * only after registerDevice has succeeded.
 */
package re.notifica;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.app.BaseIntentReceiver;
import re.notifica.app.NotificareEventLogger;
import re.notifica.app.NotificareInboxManager;
import re.notifica.location.LocationManager;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareModel;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookManager;
import re.notifica.util.Log;

/**
 * The library's core. An app calls launch once with its context; from then on the core talks to the
 * service at the API base address, keeps the application info and the device, and sends the
 * library's broadcasts to the app's intent receiver.
 */
public class Notificare {
    private static final String TAG = Notificare.class.getSimpleName();

    /**
     * The plug-in is loaded by name through reflection in launch, so the core runs without it. The
     * class needs a public constructor taking a Context.
     */
    private static final String LOCATION_MANAGER_CLASS = "re.notifica.location.gms.LocationManagerImpl";

    private static final Notificare INSTANCE = new Notificare();

    /**
     * A cached pool reuses idle threads or starts new ones, so concurrent requests do not wait
     * behind each other.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * incrementAndGet yields 1 first, then 2, 3 and so on, unique across threads.
     */
    private final AtomicInteger mNotificationSequence = new AtomicInteger();
    /**
     * This map is written by fetchNearestGeofences on worker threads and read by getRegion from
     * any thread.
     */
    private final Map<String, NotificareRegion> mRegions = new ConcurrentHashMap<>();
    private final Set<NotificareRegion> mMonitoredBeaconRegions = new HashSet<>();

    private Context mContext;
    private NotificareInboxManager mInboxManager;
    private PassbookManager mPassbookManager;
    private NotificareEventLogger mEventLogger;
    private LocationManager mLocationManager;
    /**
     * Both fields are volatile because main-looper callbacks write them while worker threads and
     * polling callers read them.
     */
    private volatile NotificareApplicationInfo mApplicationInfo;
    private volatile String mDeviceId;

    private String mApiBaseAddress = "http://localhost/";
    private Class<? extends BaseIntentReceiver> mIntentReceiver = BaseIntentReceiver.class;
    /**
     * 0 means unset; getSmallIcon then uses the app's icon.
     */
    private int mSmallIcon;
    private Class<?> mPassbookActivity = Activity.class;
    private String mDefaultChannel = "re.notifica.channel.Default";
    private String mPassbookChannel = "re.notifica.channel.Passbook";
    private boolean mAutoCancel = true;
    private Integer mNotificationAccentColor;
    private String mDefaultLightsColor;
    private int mDefaultLightsOn = 500;
    private int mDefaultLightsOff = 1500;
    private boolean mUseActionCategories = true;
    private boolean mShowMoreActionsButton;
    private boolean mPassbookRelevanceOngoing;
    private int mGeofenceResponsiveness;
    private int mGeofenceInitialTrigger = 1;
    private long mLocationUpdatesInterval = 60000;
    private long mLocationUpdatesFastestInterval = 30000;
    private float mLocationUpdatesSmallestDisplacement = 10;

    public static Notificare shared() {
        return INSTANCE;
    }

    /**
     * Starts the library: creates its managers, loads the location plug-in when it is present,
     * creates the notification channels, and fetches the application info, after which the app's
     * receiver gets Ready.
     */
    public void launch(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        mContext = context.getApplicationContext();
        // Cleared so that getApplicationInfo stays null until this launch's fetch succeeds;
        // callers can poll for non-null.
        mApplicationInfo = null;
        // New managers on every launch, so inbox items from a previous launch are dropped.
        mInboxManager = new NotificareInboxManager();
        mPassbookManager = new PassbookManager();
        mEventLogger = new NotificareEventLogger();

        try {
            // ReflectiveOperationException covers a missing class, a missing (Context)
            // constructor, and an exception thrown by that constructor. In each of these cases the
            // manager is null, so getLocationManager callers must check for null.
            mLocationManager = (LocationManager) Class.forName(LOCATION_MANAGER_CLASS).getConstructor(Context.class).newInstance(mContext);
        } catch (ReflectiveOperationException e) {
            Log.i(TAG, "location plug-in not present");
            mLocationManager = null;
        }

        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            // The channel ids are read here, so setDefaultChannel and setPassbookChannel only
            // affect the created channels when called before launch.
            notificationManager.createNotificationChannel(new NotificationChannel(mDefaultChannel, getApplicationName(), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel(mPassbookChannel, "Passes", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Ready is sent after launch's fetch and ApplicationInfoLoaded after refresh's, so the
        // receiver can tell the two apart.
        fetchApplicationInfo("re.notifica.intent.action.Ready");
    }

    /**
     * Fetches the application info again; the app's receiver then gets ApplicationInfoLoaded.
     */
    public void refresh() {
        fetchApplicationInfo("re.notifica.intent.action.ApplicationInfoLoaded");
    }

    private void fetchApplicationInfo(String action) {
        execute(() -> new NotificareApplicationInfo(send("GET", "application/info", null)), new NotificareCallback<NotificareApplicationInfo>() {
            @Override
            public void onSuccess(NotificareApplicationInfo applicationInfo) {
                mApplicationInfo = applicationInfo;
                sendToIntentReceiver(new Intent(action));
            }

            @Override
            public void onError(NotificareError error) {
                // A failed fetch is only logged: no broadcast follows, and the application info
                // stays null.
                Log.e(TAG, "could not fetch application info: " + error.getMessage());
            }
        });
    }

    /**
     * Registers the device with the service. The app's receiver gets DeviceRegistered with the
     * device, or Error with the message.
     */
    public void registerDevice(String deviceId, String userId, String userName) {
        NotificareDevice device = new NotificareDevice(deviceId, userId, userName);
        // The reply must wrap the device under "device". A missing key throws a JSONException,
        // which is reported through onError.
        execute(() -> new NotificareDevice(send("POST", "device", device.toJSONObject()).getJSONObject("device")), new NotificareCallback<NotificareDevice>() {
            @Override
            public void onSuccess(NotificareDevice registered) {
                mDeviceId = registered.getDeviceId();
                sendToIntentReceiver(new Intent("re.notifica.intent.action.DeviceRegistered").putExtra("re.notifica.intent.extra.Device", registered));
            }

            @Override
            public void onError(NotificareError error) {
                // The message is the service's "error" field, or a status text such as "request
                // failed with status 500".
                sendToIntentReceiver(new Intent("re.notifica.intent.action.Error").putExtra("re.notifica.intent.extra.ErrorMessage", error.getMessage()));
            }
        });
    }

    /**
     * Fetches the notification that the service sent as the message with this id.
     */
    public void fetchNotification(String messageId, NotificareCallback<NotificareNotification> callback) {
        // The id is form-encoded into one path segment; for example, "a b/c" becomes "a+b%2Fc".
        execute(() -> new NotificareNotification(send("GET", "message/" + encode(messageId) + "/notification", null)), callback);
    }

    public void fetchInbox(NotificareCallback<List<NotificareInboxItem>> callback) {
        // requireDeviceId runs inside the callable, so a missing device reaches the callback's
        // onError instead of throwing at the call site.
        execute(() -> parseList(send("GET", "inbox/" + encode(requireDeviceId()), null).getJSONArray("inboxItems"), NotificareInboxItem::new), callback);
    }

    public void fetchPasses(NotificareCallback<List<Passbook>> callback) {
        execute(() -> parseList(send("GET", "pass/" + encode(requireDeviceId()), null).getJSONArray("passes"), Passbook::new), callback);
    }

    public void trigger(String trigger, String regionId, NotificareCallback<Boolean> callback) {
        execute(() -> {
            // org.json drops a key whose value is Java null, so a null regionId leaves "region"
            // out of the body altogether.
            send("POST", "trigger/" + encode(trigger), new JSONObject().put("deviceID", requireDeviceId()).put("region", regionId));
            return true;
        }, callback);
    }

    public void logEvent(String type, String regionId, JSONObject data, NotificareCallback<Boolean> callback) {
        execute(() -> {
            // A null regionId or data is likewise omitted from the event body.
            send("POST", "event", new JSONObject().put("type", type).put("deviceID", requireDeviceId()).put("region", regionId).put("data", data));
            return true;
        }, callback);
    }

    /**
     * Sets the device's location and country on the service; a null country clears it.
     */
    public void updateLocation(Location location, String country, NotificareCallback<Boolean> callback) {
        // The location is read on the worker thread. A null location throws a NullPointerException
        // there, which execute wraps into a NotificareError.
        execute(() -> updateDevice(new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("country", country != null ? country : JSONObject.NULL)), callback);
    }

    public void clearLocation(NotificareCallback<Boolean> callback) {
        execute(() -> updateDevice(new JSONObject()
                .put("latitude", JSONObject.NULL)
                .put("longitude", JSONObject.NULL)
                .put("country", JSONObject.NULL)), callback);
    }

    /**
     * Sends whether location is granted always (in the background), only while in use, or not.
     */
    public void updateLocationServicesAuthStatus(NotificareCallback<Boolean> callback) {
        // The status is computed on the calling thread at call time. "always" is tested first
        // because a background grant implies a foreground one.
        String status = hasBackgroundLocationPermissionGranted() ? "always" : hasForegroundLocationPermissionGranted() ? "use" : "none";
        execute(() -> updateDevice(new JSONObject().put("locationServicesAuthStatus", status)), callback);
    }

    /**
     * Fetches the regions nearest to the location, and keeps them by id for the geofence
     * transitions that refer to them.
     */
    public void fetchNearestGeofences(Location location, NotificareCallback<List<NotificareRegion>> callback) {
        execute(() -> {
            if (location == null) {
                // Thrown inside the callable, so the caller gets it through onError.
                throw new NotificareError("no location to fetch regions for");
            }
            // The coordinates are joined with Double.toString. For example, 52.3790 and 4.9001
            // give "region/bylocation/52.379/4.9001".
            List<NotificareRegion> regions = parseList(send("GET", "region/bylocation/" + location.getLatitude() + "/" + location.getLongitude(), null).getJSONArray("regions"), NotificareRegion::new);
            for (NotificareRegion region : regions) {
                // A region replaces any stored one with the same id. Nothing in the core removes
                // entries, so the map keeps every region ever fetched.
                mRegions.put(region.getRegionId(), region);
            }
            return regions;
        }, callback);
    }

    public NotificareRegion getRegion(String regionId) {
        return mRegions.get(regionId);
    }

    /**
     * Beacon scanning needs Bluetooth hardware; the core only keeps the regions whose beacons are
     * monitored.
     */
    public void startMonitoringBeacons(NotificareRegion region) {
        mMonitoredBeaconRegions.add(region);
    }

    public void stopMonitoringBeacons(NotificareRegion region) {
        mMonitoredBeaconRegions.remove(region);
    }

    public Set<NotificareRegion> getMonitoredBeaconRegions() {
        // Returns a copy, so callers cannot change the monitored set or see later changes through
        // it.
        return new HashSet<>(mMonitoredBeaconRegions);
    }

    public boolean hasForegroundLocationPermissionGranted() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasBackgroundLocationPermissionGranted() {
        // Below API 29 (Q) there is no separate background permission, so a foreground grant
        // counts as background access.
        return hasForegroundLocationPermissionGranted() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    private boolean isGranted(String permission) {
        // Checks against this process's own pid and uid, and throws if launch has not yet set the
        // context.
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasServiceEnabled(String service) {
        // A missing or non-true entry counts as disabled. Every service reads as disabled until
        // the application info has loaded.
        return mApplicationInfo != null && Boolean.TRUE.equals(mApplicationInfo.getServices().get(service));
    }

    public boolean hasActionCategory(String category) {
        return mApplicationInfo != null && mApplicationInfo.getActionCategories().containsKey(category);
    }

    /**
     * Sends a broadcast to the app's intent receiver class.
     */
    public void sendToIntentReceiver(Intent intent) {
        // setClass makes the broadcast explicit to the receiver class configured at the moment of
        // sending.
        mContext.sendBroadcast(intent.setClass(mContext, mIntentReceiver));
    }

    public void cancelNotification(String tag) {
        // Cancels only a notification posted under this tag with id 0.
        mContext.getSystemService(NotificationManager.class).cancel(tag, 0);
    }

    public String getRelevanceNotificationTag(Passbook passbook) {
        // For example, a pass with serial "abc" gives the tag
        // "re.notifica.passbook.relevance.abc", one tag per serial.
        return "re.notifica.passbook.relevance." + passbook.getSerial();
    }

    public int getNotificationSequence() {
        // Starts at 1 and never repeats within a process, unless the int overflows.
        return mNotificationSequence.incrementAndGet();
    }

    public String getApplicationName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    /**
     * Runs the work off the main thread and answers the callback on the main thread.
     */
    public <T> void execute(Callable<T> work, NotificareCallback<T> callback) {
        mExecutor.execute(() -> {
            // Results reach the callback only through this main-looper handler, so the callback
            // always runs on the main thread, even when the work fails at once.
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                T result = work.call();
                handler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                // Other exceptions are wrapped with their cause. A null message becomes the string
                // "null", for example from a NullPointerException.
                NotificareError error = e instanceof NotificareError ? (NotificareError) e : new NotificareError(String.valueOf(e.getMessage()), e);
                handler.post(() -> callback.onError(error));
            }
        });
    }

    /**
     * Keeps the array's order. An element that is not an object throws a JSONException, which
     * fails the whole call.
     */
    private static <T> List<T> parseList(JSONArray array, NotificareModel.JSONConstructor<T> constructor) throws JSONException {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(constructor.create(array.getJSONObject(i)));
        }
        return result;
    }

    private boolean updateDevice(JSONObject fields) throws Exception {
        send("PUT", "device/" + encode(requireDeviceId()), fields);
        return true;
    }

    private String requireDeviceId() throws NotificareError {
        if (mDeviceId == null) {
            throw new NotificareError("no registered device");
        }
        return mDeviceId;
    }

    private static String encode(String value) throws Exception {
        // Form encoding in UTF-8, so a space becomes "+" and a "/" becomes "%2F".
        return URLEncoder.encode(value, "UTF-8");
    }

    private JSONObject send(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mApiBaseAddress + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            // Output is enabled only when there is a body, so a GET sends none.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // getErrorStream can return null when the error has no body, which leads to empty text
            // here.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
            // An empty body becomes an empty object. Callers that then call getJSONArray or
            // getJSONObject get a JSONException, reported through onError.
            JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                // A 404 with the body {"error":"unknown device"} gives "unknown device"; without
                // that field, the message is "request failed with status 404".
                throw new NotificareError(response.optString("error", "request failed with status " + status));
            }
            return response;
        } finally {
            // Runs on the error paths too, so every request releases its connection.
            connection.disconnect();
        }
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public NotificareInboxManager getInboxManager() {
        return mInboxManager;
    }

    public PassbookManager getPassbookManager() {
        return mPassbookManager;
    }

    public NotificareEventLogger getEventLogger() {
        return mEventLogger;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    // SETTINGS

    public void setApiBaseAddress(String apiBaseAddress) {
        mApiBaseAddress = apiBaseAddress.endsWith("/") ? apiBaseAddress : apiBaseAddress + "/";
    }

    public Class<? extends BaseIntentReceiver> getIntentReceiver() {
        return mIntentReceiver;
    }

    public void setIntentReceiver(Class<? extends BaseIntentReceiver> intentReceiver) {
        mIntentReceiver = intentReceiver;
    }

    /**
     * The app's icon unless another one is set.
     */
    public int getSmallIcon() {
        // Falls back to the app's manifest icon whenever the set value is 0.
        return mSmallIcon != 0 ? mSmallIcon : mContext.getApplicationInfo().icon;
    }

    public void setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
    }

    public Class<?> getPassbookActivity() {
        return mPassbookActivity;
    }

    public void setPassbookActivity(Class<?> passbookActivity) {
        mPassbookActivity = passbookActivity;
    }

    public String getDefaultChannel() {
        return mDefaultChannel;
    }

    public void setDefaultChannel(String defaultChannel) {
        mDefaultChannel = defaultChannel;
    }

    public String getPassbookChannel() {
        return mPassbookChannel;
    }

    public void setPassbookChannel(String passbookChannel) {
        mPassbookChannel = passbookChannel;
    }

    public boolean getAutoCancel() {
        return mAutoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
    }

    public boolean wantsNotificationAccentColor() {
        return mNotificationAccentColor != null;
    }

    public int getNotificationAccentColor() {
        // Unboxing throws a NullPointerException when no color was set, so check
        // wantsNotificationAccentColor first.
        return mNotificationAccentColor;
    }

    public void setNotificationAccentColor(Integer notificationAccentColor) {
        mNotificationAccentColor = notificationAccentColor;
    }

    public String getDefaultLightsColor() {
        return mDefaultLightsColor;
    }

    public void setDefaultLightsColor(String defaultLightsColor) {
        mDefaultLightsColor = defaultLightsColor;
    }

    public int getDefaultLightsOn() {
        return mDefaultLightsOn;
    }

    public void setDefaultLightsOn(int defaultLightsOn) {
        mDefaultLightsOn = defaultLightsOn;
    }

    public int getDefaultLightsOff() {
        return mDefaultLightsOff;
    }

    public void setDefaultLightsOff(int defaultLightsOff) {
        mDefaultLightsOff = defaultLightsOff;
    }

    public boolean getUseActionCategories() {
        return mUseActionCategories;
    }

    public void setUseActionCategories(boolean useActionCategories) {
        mUseActionCategories = useActionCategories;
    }

    public boolean getShowMoreActionsButton() {
        return mShowMoreActionsButton;
    }

    public void setShowMoreActionsButton(boolean showMoreActionsButton) {
        mShowMoreActionsButton = showMoreActionsButton;
    }

    public boolean isPassbookRelevanceOngoing() {
        return mPassbookRelevanceOngoing;
    }

    public void setPassbookRelevanceOngoing(boolean passbookRelevanceOngoing) {
        mPassbookRelevanceOngoing = passbookRelevanceOngoing;
    }

    public int getGeofenceResponsiveness() {
        return mGeofenceResponsiveness;
    }

    public void setGeofenceResponsiveness(int geofenceResponsiveness) {
        mGeofenceResponsiveness = geofenceResponsiveness;
    }

    public int getGeofenceInitialTrigger() {
        return mGeofenceInitialTrigger;
    }

    public void setGeofenceInitialTrigger(int geofenceInitialTrigger) {
        mGeofenceInitialTrigger = geofenceInitialTrigger;
    }

    public long getLocationUpdatesInterval() {
        return mLocationUpdatesInterval;
    }

    public void setLocationUpdatesInterval(long locationUpdatesInterval) {
        mLocationUpdatesInterval = locationUpdatesInterval;
    }

    public long getLocationUpdatesFastestInterval() {
        return mLocationUpdatesFastestInterval;
    }

    public void setLocationUpdatesFastestInterval(long locationUpdatesFastestInterval) {
        mLocationUpdatesFastestInterval = locationUpdatesFastestInterval;
    }

    public float getLocationUpdatesSmallestDisplacement() {
        return mLocationUpdatesSmallestDisplacement;
    }

    public void setLocationUpdatesSmallestDisplacement(float locationUpdatesSmallestDisplacement) {
        mLocationUpdatesSmallestDisplacement = locationUpdatesSmallestDisplacement;
    }
}
