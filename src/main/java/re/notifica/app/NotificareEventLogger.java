/*
 * Turns a finished region session into an event on the service. It stamps the session's end time,
 * serializes the session, and hands it to Notificare.logEvent. The outcome, success or failure, is
 * only logged.
 */
package re.notifica.app;

import java.util.Date;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

/**
 * Sends the device's events to the service.
 */
public class NotificareEventLogger {
    private static final String TAG = NotificareEventLogger.class.getSimpleName();

    /**
     * Ends the session now and sends it as a region session event.
     */
    public void logRegionSession(NotificareRegionSession session) {
        // The end is set before serialization so that the sent JSON includes it. The session keeps
        // this end time even if serialization then fails.
        session.setEnd(new Date());
        try {
            // logEvent needs a registered device; without one, onError logs "no registered
            // device".
            Notificare.shared().logEvent("re.notifica.event.region.Session", session.getRegionId(), session.toJSONObject(), new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "region session logged");
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "could not log region session: " + error.getMessage());
                }
            });
        } catch (JSONException e) {
            // The exception comes from toJSONObject, so in this case logEvent is never called.
            Log.e(TAG, "could not serialize region session", e);
        }
    }
}
