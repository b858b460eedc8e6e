// Stand-in for the library's push/location web service (a server that can't be had here), for the
// example and tests: a loopback HTTP server with in-memory state seeded from JSON, doing the real work
// of every endpoint the library calls.
package re.notifica.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStandIn {

    private static final double EARTH_RADIUS = 6371000;

    /** Registered devices by deviceID, with their location fields. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Triggers received: {"trigger", "deviceID", "region"}. */
    public final List<JSONObject> triggers = Collections.synchronizedList(new ArrayList<>());
    /** Event bodies received. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject mApplication;
    private final Map<String, JSONObject> mNotifications = new HashMap<>();
    private final Map<String, JSONObject> mMessages = new HashMap<>();
    private final List<JSONObject> mRegions = new ArrayList<>();
    private final JSONObject mInbox;
    private final JSONObject mPasses;
    private final InetAddress mAddress = InetAddress.getLoopbackAddress();
    private HttpServer mServer;

    private ServiceStandIn(JSONObject seed) {
        JSONObject application = seed.optJSONObject("application");
        mApplication = application != null ? application : new JSONObject();
        JSONArray notifications = seed.optJSONArray("notifications");
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            mNotifications.put(notification.optString("_id"), notification);
        }
        JSONArray messages = seed.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            mMessages.put(message.optString("id"), message);
        }
        JSONArray regions = seed.optJSONArray("regions");
        for (int i = 0; regions != null && i < regions.length(); i++) {
            mRegions.add(regions.optJSONObject(i));
        }
        JSONObject inbox = seed.optJSONObject("inbox");
        mInbox = inbox != null ? inbox : new JSONObject();
        JSONObject passes = seed.optJSONObject("passes");
        mPasses = passes != null ? passes : new JSONObject();
    }

    public static ServiceStandIn start(JSONObject seed) throws IOException {
        ServiceStandIn service = new ServiceStandIn(seed);
        service.mServer = HttpServer.create(new InetSocketAddress(service.mAddress, 0), 0);
        service.mServer.createContext("/", service::handle);
        service.mServer.start();
        return service;
    }

    public String getBaseAddress() {
        return "http://" + mAddress.getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] segments = path.replaceAll("^/+|/+$", "").split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            try {
                dispatch(exchange, method, segments, request);
            } catch (JSONException | NumberFormatException e) {
                send(exchange, 400, error(String.valueOf(e.getMessage())));
            }
        } catch (JSONException e) {
            send(exchange, 400, error("Invalid JSON body"));
        } finally {
            exchange.close();
        }
    }

    private void dispatch(HttpExchange exchange, String method, String[] s, JSONObject request)
            throws IOException, JSONException {
        String first = s[0];
        int n = s.length;
        if (method.equals("GET") && n == 2 && first.equals("application") && s[1].equals("info")) {
            send(exchange, 200, mApplication);
        } else if (method.equals("POST") && n == 1 && first.equals("device")) {
            String deviceId = request.optString("deviceID");
            if (deviceId.isEmpty() || request.isNull("deviceID")) {
                send(exchange, 400, error("Missing deviceID"));
                return;
            }
            JSONObject device = devices.compute(deviceId, (id, old) -> merge(old, request));
            send(exchange, 201, new JSONObject().put("device", device));
        } else if (method.equals("PUT") && n == 2 && first.equals("device")) {
            JSONObject device = devices.computeIfPresent(s[1], (id, old) -> merge(old, request));
            if (device == null) {
                send(exchange, 404, error("Unknown device " + s[1]));
            } else {
                send(exchange, 200, new JSONObject().put("device", device));
            }
        } else if (method.equals("GET") && n == 3 && first.equals("message") && s[2].equals("notification")) {
            JSONObject message = mMessages.get(s[1]);
            JSONObject notification = message != null ? mNotifications.get(message.optString("notification")) : null;
            if (notification == null) {
                send(exchange, 404, error("No notification for message " + s[1]));
            } else {
                send(exchange, 200, notification);
            }
        } else if (method.equals("POST") && n == 2 && first.equals("trigger")) {
            triggers.add(new JSONObject()
                    .put("trigger", s[1])
                    .put("deviceID", request.opt("deviceID"))
                    .put("region", request.opt("region")));
            send(exchange, 200, new JSONObject());
        } else if (method.equals("GET") && n == 4 && first.equals("region") && s[1].equals("bylocation")) {
            send(exchange, 200, new JSONObject().put("regions",
                    nearest(Double.parseDouble(s[2]), Double.parseDouble(s[3]))));
        } else if (method.equals("POST") && n == 1 && first.equals("event")) {
            events.add(request);
            send(exchange, 201, new JSONObject());
        } else if (method.equals("GET") && n == 2 && first.equals("inbox")) {
            JSONArray items = mInbox.optJSONArray(s[1]);
            send(exchange, 200, new JSONObject().put("inboxItems", items != null ? items : new JSONArray()));
        } else if (method.equals("GET") && n == 2 && first.equals("pass")) {
            JSONArray passes = mPasses.optJSONArray(s[1]);
            send(exchange, 200, new JSONObject().put("passes", passes != null ? passes : new JSONArray()));
        } else {
            send(exchange, 404, error("Not found: " + method + " " + exchange.getRequestURI().getPath()));
        }
    }

    /** A new device object: the old fields with the given ones set; a JSON null removes a field. */
    private static JSONObject merge(JSONObject old, JSONObject fields) {
        try {
            JSONObject device = old != null ? new JSONObject(old.toString()) : new JSONObject();
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (fields.isNull(key)) {
                    device.remove(key);
                } else {
                    device.put(key, fields.get(key));
                }
            }
            return device;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All seeded regions, nearest geometry point to (lat, lng) first. */
    private JSONArray nearest(double lat, double lng) {
        Map<JSONObject, Double> distances = new HashMap<>();
        for (JSONObject region : mRegions) {
            JSONObject geometry = region.optJSONObject("geometry");
            JSONArray coordinates = geometry != null ? geometry.optJSONArray("coordinates") : null;
            distances.put(region, coordinates == null ? Double.MAX_VALUE
                    : haversine(lat, lng, coordinates.optDouble(1), coordinates.optDouble(0)));
        }
        List<JSONObject> sorted = new ArrayList<>(mRegions);
        sorted.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        return new JSONArray(sorted);
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
