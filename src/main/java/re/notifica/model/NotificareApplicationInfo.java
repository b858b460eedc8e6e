/*
 * Parses the application description from JSON into a name, a map of service flags and a map of
 * action categories keyed by name, and writes the same shape back. The linked maps keep the JSON's
 * order, so toJSONObject emits services and categories in the order they were read.
 */
package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application as configured on the service: its name, which services it has enabled, and its
 * action categories.
 */
public class NotificareApplicationInfo {

    private final String mName;
    private final Map<String, Boolean> mServices = new LinkedHashMap<>();
    private final Map<String, JSONObject> mActionCategories = new LinkedHashMap<>();

    public NotificareApplicationInfo(JSONObject json) throws JSONException {
        mName = NotificareModel.optString(json, "name");
        JSONObject services = json.optJSONObject("services");
        if (services != null) {
            for (Iterator<String> keys = services.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that does not coerce to a boolean is stored as false, meaning disabled.
                mServices.put(key, services.optBoolean(key));
            }
        }
        JSONArray categories = json.optJSONArray("actionCategories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                // A category with no name throws JSONException and aborts the whole parse. When
                // two categories share a name only the later JSON is kept, so toJSONObject writes
                // back fewer categories than it read.
                mActionCategories.put(category.getString("name"), category);
            }
        }
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", mName);
        // The getters return the live maps, so changes callers make through them show up here.
        json.put("services", new JSONObject(mServices));
        JSONArray categories = new JSONArray();
        for (JSONObject category : mActionCategories.values()) {
            categories.put(category);
        }
        json.put("actionCategories", categories);
        return json;
    }

    public String getName() {
        return mName;
    }

    public Map<String, Boolean> getServices() {
        return mServices;
    }

    /**
     * Category name to the category's JSON, whose "actions" array holds the action JSON.
     */
    public Map<String, JSONObject> getActionCategories() {
        return mActionCategories;
    }
}
