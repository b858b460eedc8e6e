/*
 * Holds one notification button parsed from JSON, and turns its icon and label into the app's own
 * resources when it is shown. The JSON constructor reads every field once, and toJSONObject writes
 * them back under the same keys. The base class's parcel creator depends on that round trip to
 * rebuild an action after it crosses an intent.
 */
package re.notifica.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a notification or of an action category.
 */
public class NotificareAction extends NotificareModel {

    public static final String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

    public static final Creator<NotificareAction> CREATOR = creator(NotificareAction::new, NotificareAction[]::new);

    private final String mType;
    private final String mLabel;
    private final String mIcon;
    private final boolean mCamera;
    private final boolean mKeyboard;
    private final String mTarget;

    public NotificareAction(JSONObject json) throws JSONException {
        mType = optString(json, "type");
        mLabel = optString(json, "label");
        mIcon = optString(json, "icon");
        // Missing camera or keyboard keys read as false.
        mCamera = json.optBoolean("camera");
        mKeyboard = json.optBoolean("keyboard");
        mTarget = optString(json, "target");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", mType);
        json.put("label", mLabel);
        json.put("icon", mIcon);
        json.put("camera", mCamera);
        json.put("keyboard", mKeyboard);
        json.put("target", mTarget);
        return json;
    }

    public String getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean getCamera() {
        return mCamera;
    }

    public boolean getKeyboard() {
        return mKeyboard;
    }

    /**
     * The app's drawable named by the action's icon, 0 when there is none.
     */
    public int getIconResource(Context context) {
        if (mIcon == null) {
            return 0;
        }
        // The lookup is by name, so an icon of "ic_reply" resolves to the app's drawable ic_reply
        // if it exists. getIdentifier gives 0 when it does not, the same result as the null case.
        return context.getResources().getIdentifier(mIcon, "drawable", context.getPackageName());
    }

    /**
     * The app's string resource named after the label when there is one, else the label itself.
     */
    public String getLocalizedLabel(Context context) {
        if (mLabel == null) {
            return null;
        }
        // A label of "reply" is shown as the app's string resource named reply, resolved for the
        // current locale, if one exists; otherwise "reply" is shown as it is.
        int resId = context.getResources().getIdentifier(mLabel, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : mLabel;
    }
}
