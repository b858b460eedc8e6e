/*
 * Notification parsed from JSON together with its buttons, each built as a NotificareAction.
 * toJSONObject writes it back with the actions re-serialised in their original order. The base
 * class's parcel creator relies on this round trip, so every key the constructor reads must also
 * be written.
 */
package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A notification's content and its actions. A partial one is to be fetched in full by its id.
 */
public class NotificareNotification extends NotificareModel {

    public static final String TYPE_ALERT = "re.notifica.notification.Alert";

    public static final Creator<NotificareNotification> CREATOR = creator(NotificareNotification::new, NotificareNotification[]::new);

    private final String mNotificationId;
    private final String mType;
    private final String mTitle;
    private final String mMessage;
    private final boolean mPartial;
    private final ArrayList<NotificareAction> mActions = new ArrayList<>();

    public NotificareNotification(JSONObject json) throws JSONException {
        // _id is required and throws JSONException when missing; partial defaults to false.
        mNotificationId = json.getString("_id");
        mType = optString(json, "type");
        mTitle = optString(json, "title");
        mMessage = optString(json, "message");
        mPartial = json.optBoolean("partial");
        JSONArray actions = json.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                // An entry that is not a JSON object throws JSONException and aborts the whole
                // notification. A missing actions array leaves the list empty, never null.
                mActions.add(new NotificareAction(actions.getJSONObject(i)));
            }
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", mNotificationId);
        json.put("type", mType);
        json.put("title", mTitle);
        json.put("message", mMessage);
        json.put("partial", mPartial);
        JSONArray actions = new JSONArray();
        for (NotificareAction action : mActions) {
            actions.put(action.toJSONObject());
        }
        json.put("actions", actions);
        return json;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the live list, so callers' changes appear in later toJSONObject output and in
     * parcels.
     */
    public ArrayList<NotificareAction> getActions() {
        return mActions;
    }

    public boolean isPartial() {
        return mPartial;
    }
}
