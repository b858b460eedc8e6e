/*
 * Push message parsed from its JSON payload into alert text, display settings (channel, group,
 * sound, lights), an action category, system flags and the linked inbox item. toJSONObject writes
 * everything back under the same keys so the base class can parcel the message. Only id is
 * required. Other strings become null when absent, numbers become 0, and booleans become false,
 * except inbox visibility, which defaults to true. NotificareSystemNotification reads its type
 * from getSystemType().
 */
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message as delivered to the device: the alert and how to show it, and the notification
 * it refers to.
 */
public class NotificareRemoteMessage extends NotificareModel {

    public static final Creator<NotificareRemoteMessage> CREATOR = creator(NotificareRemoteMessage::new, NotificareRemoteMessage[]::new);

    private final String mId;
    private final String mNotificationId;
    private final String mAlert;
    private final String mAlertTitle;
    private final String mAlertSubtitle;
    private final long mSentTime;
    private final String mNotificationChannel;
    private final String mNotificationGroup;
    private final String mSound;
    private final String mLightsColor;
    private final int mLightsOn;
    private final int mLightsOff;
    private final String mActionCategory;
    private final boolean mSystem;
    private final String mSystemType;
    private final String mInboxItemId;
    private final boolean mVisible;
    private final long mExpires;

    public NotificareRemoteMessage(JSONObject json) throws JSONException {
        // getString throws JSONException when id is missing, which aborts the parse; every other
        // key is optional.
        mId = json.getString("id");
        mNotificationId = optString(json, "notification");
        mAlert = optString(json, "alert");
        mAlertTitle = optString(json, "alertTitle");
        mAlertSubtitle = optString(json, "alertSubtitle");
        // optLong gives 0 when time is absent, which cannot be told apart from a real epoch time.
        mSentTime = json.optLong("time");
        mNotificationChannel = optString(json, "channel");
        mNotificationGroup = optString(json, "group");
        mSound = optString(json, "sound");
        mLightsColor = optString(json, "lightsColor");
        mLightsOn = json.optInt("lightsOn");
        mLightsOff = json.optInt("lightsOff");
        mActionCategory = optString(json, "category");
        mSystem = json.optBoolean("system");
        mSystemType = optString(json, "systemType");
        mInboxItemId = optString(json, "inboxItemId");
        // A payload without inboxItemVisible counts as visible, the same default
        // NotificareInboxItem uses.
        mVisible = json.optBoolean("inboxItemVisible", true);
        // An absent expiry reads as 0 and toJSONObject writes it back as 0. NotificareInboxItem,
        // by contrast, keeps a missing expiry as null.
        mExpires = json.optLong("inboxItemExpires");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", mId);
        // Null string fields make Android's JSONObject.put leave their keys out. After a round
        // trip optString restores them as null rather than "null".
        json.put("notification", mNotificationId);
        json.put("alert", mAlert);
        json.put("alertTitle", mAlertTitle);
        json.put("alertSubtitle", mAlertSubtitle);
        json.put("time", mSentTime);
        json.put("channel", mNotificationChannel);
        json.put("group", mNotificationGroup);
        json.put("sound", mSound);
        json.put("lightsColor", mLightsColor);
        json.put("lightsOn", mLightsOn);
        json.put("lightsOff", mLightsOff);
        json.put("category", mActionCategory);
        json.put("system", mSystem);
        json.put("systemType", mSystemType);
        json.put("inboxItemId", mInboxItemId);
        json.put("inboxItemVisible", mVisible);
        json.put("inboxItemExpires", mExpires);
        return json;
    }

    public String getId() {
        return mId;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getAlert() {
        return mAlert;
    }

    public String getAlertTitle() {
        return mAlertTitle;
    }

    public String getAlertSubtitle() {
        return mAlertSubtitle;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getSentTime() {
        return mSentTime;
    }

    public String getNotificationChannel() {
        return mNotificationChannel;
    }

    public String getNotificationGroup() {
        return mNotificationGroup;
    }

    public String getSound() {
        return mSound;
    }

    public String getLightsColor() {
        return mLightsColor;
    }

    /**
     * Milliseconds, 0 when the message does not set it.
     */
    public int getLightsOn() {
        return mLightsOn;
    }

    /**
     * Milliseconds, 0 when the message does not set it.
     */
    public int getLightsOff() {
        return mLightsOff;
    }

    public String getActionCategory() {
        return mActionCategory;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public String getSystemType() {
        return mSystemType;
    }

    public String getInboxItemId() {
        return mInboxItemId;
    }

    public boolean getVisible() {
        return mVisible;
    }

    /**
     * Milliseconds since the epoch, 0 when the inbox item does not expire.
     */
    public long getExpires() {
        return mExpires;
    }
}
