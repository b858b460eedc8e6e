/*
 * Device record built either from plain values or from the service's JSON. toJSONObject writes the
 * same keys the JSON constructor reads, which the base class's parcelling depends on.
 */
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device as registered with the service.
 */
public class NotificareDevice extends NotificareModel {

    public static final Creator<NotificareDevice> CREATOR = creator(NotificareDevice::new, NotificareDevice[]::new);

    private final String mDeviceId;
    private final String mUserId;
    private final String mUserName;

    public NotificareDevice(String deviceId, String userId, String userName) {
        mDeviceId = deviceId;
        mUserId = userId;
        mUserName = userName;
    }

    public NotificareDevice(JSONObject json) throws JSONException {
        // deviceID is required and throws JSONException when missing. User id and name become
        // null, not empty strings, when they are absent or JSON null.
        this(json.getString("deviceID"), optString(json, "userID"), optString(json, "userName"));
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceID", mDeviceId);
        json.put("userID", mUserId);
        json.put("userName", mUserName);
        return json;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
