/*
 * Beacon read from JSON and written back under the same keys, which the base class's parcel
 * creator needs in order to rebuild it.
 */
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon of a region, identified by its major and minor numbers.
 */
public class NotificareBeacon extends NotificareModel {

    public static final Creator<NotificareBeacon> CREATOR = creator(NotificareBeacon::new, NotificareBeacon[]::new);

    private final String mBeaconId;
    private final String mName;
    private final int mMajor;
    private final int mMinor;

    public NotificareBeacon(JSONObject json) throws JSONException {
        // The id is required: getString throws JSONException when _id is missing. An absent major
        // or minor becomes 0, which cannot be told apart from a real 0.
        mBeaconId = json.getString("_id");
        mName = optString(json, "name");
        mMajor = json.optInt("major");
        mMinor = json.optInt("minor");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", mBeaconId);
        json.put("name", mName);
        json.put("major", mMajor);
        json.put("minor", mMinor);
        return json;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    public String getName() {
        return mName;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
