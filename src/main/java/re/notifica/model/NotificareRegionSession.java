/*
 * Records one stay in a region. The start is fixed when the session is built, fixes are appended
 * with addLocation, and setEnd closes it. toJSONObject produces the region id, the start and end
 * in epoch milliseconds, and one entry per fix with its coordinates, accuracy and time.
 */
package re.notifica.model;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stay inside a region, from its start to its end, with the fixes seen meanwhile.
 */
public class NotificareRegionSession {

    private final String mRegionId;
    /**
     * The start is the construction time, so the session has to be created when the stay begins.
     */
    private final Date mStart = new Date();
    private Date mEnd;
    private final List<Location> mLocations = new ArrayList<>();

    public NotificareRegionSession(String regionId) {
        mRegionId = regionId;
    }

    public void addLocation(Location location) {
        mLocations.add(location);
    }

    public String getRegionId() {
        return mRegionId;
    }

    public void setEnd(Date end) {
        mEnd = end;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("region", mRegionId);
        json.put("start", mStart.getTime());
        // A session whose setEnd has not been called gives put a null end, so Android's JSONObject
        // leaves the key out.
        json.put("end", mEnd != null ? (Object) mEnd.getTime() : null);
        JSONArray locations = new JSONArray();
        for (Location location : mLocations) {
            locations.put(new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("timestamp", location.getTime()));
        }
        json.put("locations", locations);
        return json;
    }
}
