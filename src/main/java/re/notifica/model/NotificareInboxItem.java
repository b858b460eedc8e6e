/*
 * Inbox entry parsed from JSON, carrying an embedded notification and two optional millisecond
 * timestamps, and serialised back to the same keys. It does not extend NotificareModel or
 * implement Parcelable.
 */
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An entry of the device's inbox: a notification with its read, visibility and expiry state.
 */
public class NotificareInboxItem {

    private final String mItemId;
    private final NotificareNotification mNotification;
    private final boolean mOpened;
    private final Date mTimestamp;
    private final boolean mVisible;
    private final Date mExpires;

    public NotificareInboxItem(String id, NotificareNotification notification, boolean opened, Date time, boolean visible, Date expires) {
        mItemId = id;
        mNotification = notification;
        mOpened = opened;
        mTimestamp = time;
        mVisible = visible;
        mExpires = expires;
    }

    public NotificareInboxItem(JSONObject json) throws JSONException {
        // Only _id is required. The isNull guards turn an absent or null time or expiry into a
        // null Date rather than epoch zero. A missing visible flag defaults to true and a missing
        // opened flag to false.
        this(json.getString("_id"),
                json.isNull("notification") ? null : new NotificareNotification(json.getJSONObject("notification")),
                json.optBoolean("opened"),
                json.isNull("time") ? null : new Date(json.getLong("time")),
                json.optBoolean("visible", true),
                json.isNull("expires") ? null : new Date(json.getLong("expires")));
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", mItemId);
        json.put("notification", mNotification != null ? mNotification.toJSONObject() : null);
        json.put("opened", mOpened);
        // For a missing date, put receives null, and Android's JSONObject then leaves the key out.
        // The constructor's isNull check reads it back as null.
        json.put("time", mTimestamp != null ? (Object) mTimestamp.getTime() : null);
        json.put("visible", mVisible);
        json.put("expires", mExpires != null ? (Object) mExpires.getTime() : null);
        return json;
    }

    public String getItemId() {
        return mItemId;
    }

    public NotificareNotification getNotification() {
        return mNotification;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Null when the item does not expire.
     */
    public Date getExpires() {
        return mExpires;
    }
}
