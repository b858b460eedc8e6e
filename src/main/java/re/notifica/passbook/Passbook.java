/*
 * Pass parsed from JSON, with its locations kept as raw JSON objects holding latitude, longitude
 * and relevant text, and written back unchanged. getRelevantLocation is the distance check that
 * PassbookManager uses for relevance. It measures the device's fix against each stored location in
 * order and returns the first one within range.
 */
package re.notifica.passbook;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.model.NotificareModel;

/**
 * A pass of the device, with the places where it becomes relevant.
 */
public class Passbook extends NotificareModel {

    public static final Creator<Passbook> CREATOR = creator(Passbook::new, Passbook[]::new);

    private final String mSerial;
    private final String mDescription;
    private final String mIcon;
    private final double mMaxDistance;
    private final JSONArray mLocations;

    public Passbook(JSONObject json) throws JSONException {
        mSerial = json.getString("serial");
        mDescription = optString(json, "description");
        mIcon = optString(json, "icon");
        // The relevance radius defaults to 100 metres when maxDistance is absent or not a number.
        mMaxDistance = json.optDouble("maxDistance", 100);
        JSONArray locations = json.optJSONArray("locations");
        // A missing locations array becomes an empty one, so getRelevantLocation then returns
        // null.
        mLocations = locations != null ? locations : new JSONArray();
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("serial", mSerial);
        json.put("description", mDescription);
        json.put("icon", mIcon);
        json.put("maxDistance", mMaxDistance);
        json.put("locations", mLocations);
        return json;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The icon image's URL.
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Metres from one of its locations within which the pass is relevant.
     */
    public double getMaxDistance() {
        return mMaxDistance;
    }

    /**
     * The first of the pass's locations within getMaxDistance() metres of location, or null.
     */
    public JSONObject getRelevantLocation(Location location) {
        // A one-element buffer reused for every location; distanceBetween writes the distance in
        // metres into results[0].
        float[] results = new float[1];
        for (int i = 0; i < mLocations.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject item = mLocations.optJSONObject(i);
            if (item != null) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        item.optDouble("latitude"), item.optDouble("longitude"), results);
                // Example: with the default 100 m radius, a location 80 m away is returned at
                // once, and later locations are not checked even if they are nearer.
                if (results[0] <= mMaxDistance) {
                    return item;
                }
            }
        }
        return null;
    }
}
