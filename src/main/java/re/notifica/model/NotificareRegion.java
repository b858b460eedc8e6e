/*
 * Region parsed from GeoJSON-shaped JSON: a centre point kept as a Location, an optional polygon
 * ring of longitude and latitude pairs, and a radius. contains() tests a fix against the polygon
 * when there is one, and otherwise against the circle. Equality and hashing use only the id, so
 * the same region from two fetches collapses into one entry in sets and maps.
 */
package re.notifica.model;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geographic region: a circle of getDistance() metres around its point, optionally narrowed to
 * a polygon. Regions are equal when their ids are.
 */
public class NotificareRegion {

    private final String mRegionId;
    private final String mName;
    private final Location mGeometry;
    private final double[][] mPolygon;
    private final Double mDistance;

    public NotificareRegion(JSONObject json) throws JSONException {
        mRegionId = json.getString("_id");
        mName = NotificareModel.optString(json, "name");
        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry != null) {
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            mGeometry = new Location("region");
            // GeoJSON order: coordinates[0] is longitude and coordinates[1] is latitude, so [10.0,
            // 50.0] gives latitude 50.0 and longitude 10.0.
            mGeometry.setLongitude(coordinates.getDouble(0));
            mGeometry.setLatitude(coordinates.getDouble(1));
        } else {
            mGeometry = null;
        }
        JSONObject advancedGeometry = json.optJSONObject("advancedGeometry");
        if (advancedGeometry != null) {
            // Only the first ring is read. Any further rings are dropped and are not written back
            // by toJSONObject.
            JSONArray ring = advancedGeometry.getJSONArray("coordinates").getJSONArray(0);
            mPolygon = new double[ring.length()][];
            for (int i = 0; i < ring.length(); i++) {
                JSONArray point = ring.getJSONArray(i);
                mPolygon[i] = new double[]{point.getDouble(0), point.getDouble(1)};
            }
        } else {
            mPolygon = null;
        }
        // An absent or null distance stays null, and contains() is then false for a circle region.
        mDistance = json.isNull("distance") ? null : json.getDouble("distance");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", mRegionId);
        json.put("name", mName);
        if (mGeometry != null) {
            json.put("geometry", new JSONObject()
                    .put("type", "Point")
                    .put("coordinates", new JSONArray().put(mGeometry.getLongitude()).put(mGeometry.getLatitude())));
        }
        if (mPolygon != null) {
            JSONArray ring = new JSONArray();
            for (double[] point : mPolygon) {
                ring.put(new JSONArray().put(point[0]).put(point[1]));
            }
            json.put("advancedGeometry", new JSONObject()
                    .put("type", "Polygon")
                    .put("coordinates", new JSONArray().put(ring)));
        }
        // A null distance makes Android's JSONObject.put leave the key out, and the constructor's
        // isNull check restores it as null.
        json.put("distance", mDistance);
        return json;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The region's centre.
     */
    public Location getGeometry() {
        return mGeometry;
    }

    /**
     * The radius in metres of the circle around getGeometry().
     */
    public Double getDistance() {
        return mDistance;
    }

    public boolean isPolygonRegion() {
        return mPolygon != null;
    }

    /**
     * Inside the polygon when the region has one (ray casting over lng/lat), else inside the circle.
     */
    public boolean contains(Location location) {
        if (mPolygon != null) {
            double x = location.getLongitude();
            double y = location.getLatitude();
            boolean inside = false;
            // j trails i by one and starts at the last vertex, so each pass tests the edge from
            // vertex j to vertex i and the ring closes itself. If the ring repeats its first
            // point, the zero-length edge fails the straddle test and changes nothing.
            for (int i = 0, j = mPolygon.length - 1; i < mPolygon.length; j = i++) {
                double xi = mPolygon[i][0], yi = mPolygon[i][1];
                double xj = mPolygon[j][0], yj = mPolygon[j][1];
                // Counts crossings of a ray going east from the fix. An edge counts when it
                // straddles the fix's latitude and the fix lies west of where the edge meets that
                // latitude. Example: for the square (0,0),(2,0),(2,2),(0,2) and the fix (1,1),
                // only the edges at x=2 and x=0 straddle y=1. Only x=2 lies east of 1, so there is
                // one flip and the fix is inside. The straddle test also keeps yj-yi from being
                // zero.
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            return inside;
        }
        // distanceTo gives metres, which are compared with the radius. A region without a centre
        // or a radius contains nothing.
        return mGeometry != null && mDistance != null && location.distanceTo(mGeometry) <= mDistance;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two copies with different names or shapes are equal; hashCode
        // uses the same id so that HashSet and HashMap lookups stay consistent.
        return o instanceof NotificareRegion && mRegionId.equals(((NotificareRegion) o).mRegionId);
    }

    @Override
    public int hashCode() {
        return mRegionId.hashCode();
    }
}
