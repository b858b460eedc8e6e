// Stand-in for the notification compat library's RemoteInput, under its minified name:
// hands on to android.app.RemoteInput.
package androidx.core.app;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

public class p_2 {
    private final RemoteInput mRemoteInput;

    private p_2(RemoteInput remoteInput) {
        mRemoteInput = remoteInput;
    }

    RemoteInput framework() {
        return mRemoteInput;
    }

    /** Returns the typed-reply results carried by the intent, or null when there are none. */
    public static Bundle k(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }

    /** Remote input builder over {@link RemoteInput.Builder}. */
    public static class e_2 {
        private final RemoteInput.Builder mBuilder;

        public e_2(String resultKey) {
            mBuilder = new RemoteInput.Builder(resultKey);
        }

        public e_2 b(CharSequence label) {
            mBuilder.setLabel(label);
            return this;
        }

        public p_2 a() {
            return new p_2(mBuilder.build());
        }
    }
}
