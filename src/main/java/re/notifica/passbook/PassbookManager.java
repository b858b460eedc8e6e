package re.notifica.passbook;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.util.Log;

/**
 * The device's passes, and which of them are relevant where the device is.
 */
public class PassbookManager {
    private static final String TAG = PassbookManager.class.getSimpleName();

    private final List<Passbook> mPasses = new ArrayList<>();
    private final Set<String> mRelevantSerials = new HashSet<>();

    /**
     * Replaces the passes with the device's passes from the service.
     */
    public void refresh() {
        Notificare.shared().fetchPasses(new NotificareCallback<List<Passbook>>() {
            @Override
            public void onSuccess(List<Passbook> passes) {
                mPasses.clear();
                mPasses.addAll(passes);
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "could not refresh the passes: " + error.getMessage());
            }
        });
    }

    /**
     * Tells the app's receiver of each pass that becomes relevant at the location, with its
     * relevant text, and of each that stops being so.
     */
    public void updateRelevantPasses(Location location) {
        for (Passbook passbook : mPasses) {
            JSONObject relevantLocation = passbook.getRelevantLocation(location);
            boolean relevant = relevantLocation != null;
            if (relevant == mRelevantSerials.contains(passbook.getSerial())) {
                continue;
            }

            Intent intent = new Intent("re.notifica.intent.action.PassbookRelevance")
                    .putExtra("re.notifica.intent.extra.Passbook", passbook)
                    .putExtra("re.notifica.intent.extra.PassbookRelevance", relevant);
            if (relevant) {
                mRelevantSerials.add(passbook.getSerial());
                intent.putExtra("re.notifica.intent.extra.RelevanceText", relevantLocation.optString("relevantText", null));
            } else {
                mRelevantSerials.remove(passbook.getSerial());
            }
            Notificare.shared().sendToIntentReceiver(intent);
        }
    }
}
