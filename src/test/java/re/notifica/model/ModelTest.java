/*
 * Runs under Robolectric so that Intent and Parcel are the real framework classes: builds three
 * library models from JSON, stores them as extras in one Intent, marshals that Intent through a
 * Parcel, then reads it back and compares each copy with its source by class and by toJSONObject
 * output.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.passbook.Passbook;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    // What the library puts in intent extras comes back unchanged after the intent is parcelled.
    @Test
    public void modelsSurviveAParcelledIntent() throws Exception {
        // The JSON mixes strings, numbers and booleans, and the notification and passbook also
        // carry a nested array, so more than plain string fields pass through each model's
        // parcelling.
        NotificareModel[] models = {
                new NotificareRemoteMessage(new JSONObject("{\"id\":\"m\",\"notification\":\"n\",\"alert\":\"A\",\"time\":5,\"lightsOn\":100,\"system\":true,\"inboxItemVisible\":false,\"inboxItemExpires\":9}")),
                new NotificareNotification(new JSONObject("{\"_id\":\"n\",\"type\":\"t\",\"partial\":true,\"actions\":[{\"type\":\"a\",\"label\":\"L\",\"keyboard\":true}]}")),
                new Passbook(new JSONObject("{\"serial\":\"p\",\"maxDistance\":50,\"locations\":[{\"latitude\":1,\"longitude\":2,\"relevantText\":\"T\"}]}"))
        };
        Intent intent = new Intent();
        for (int i = 0; i < models.length; i++) {
            intent.putExtra("model" + i, models[i]);
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of the written data; without it createFromParcel would begin
        // reading at the end of the parcel.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        // Gives the extras Bundle the test's class loader so that it can find the model classes
        // when it unparcels them on the first getParcelableExtra call.
        read.setExtrasClassLoader(ModelTest.class.getClassLoader());
        for (int i = 0; i < models.length; i++) {
            NotificareModel copy = read.getParcelableExtra("model" + i);
            // Checked first, so a CREATOR that yields another NotificareModel type fails here
            // rather than as a JSON mismatch.
            assertEquals(models[i].getClass(), copy.getClass());
            // The JSON text is the equality check, so a field that writeToParcel or the CREATOR
            // drops or changes shows up as a string difference.
            assertEquals(models[i].toJSONObject().toString(), copy.toJSONObject().toString());
        }
    }
}
