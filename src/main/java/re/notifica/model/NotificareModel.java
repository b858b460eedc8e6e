package re.notifica.model;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.IntFunction;

/**
 * Base of the models that travel in intents: the parcel holds the model's JSON as a string, and
 * the creator parses it back with the model's JSON constructor.
 */
public abstract class NotificareModel implements Parcelable {

    /**
     * A model's JSON constructor, as a constructor reference.
     */
    public interface JSONConstructor<T> {
        T create(JSONObject json) throws JSONException;
    }

    public abstract JSONObject toJSONObject() throws JSONException;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJSONObject().toString());
        } catch (JSONException e) {
            throw new BadParcelableException(e);
        }
    }

    /**
     * Makes the CREATOR of a model, e.g. {@code creator(NotificareBeacon::new, NotificareBeacon[]::new)}.
     */
    public static <T> Creator<T> creator(final JSONConstructor<T> constructor, final IntFunction<T[]> arrayConstructor) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                try {
                    return constructor.create(new JSONObject(source.readString()));
                } catch (JSONException e) {
                    throw new BadParcelableException(e);
                }
            }

            @Override
            public T[] newArray(int size) {
                return arrayConstructor.apply(size);
            }
        };
    }

    /**
     * The string under name, or null when it is absent or JSON null (JSONObject.optString would
     * give "" or "null").
     */
    protected static String optString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
