// Stand-in for androidx.core's RemoteInput (served only as an AAR, which Maven puts on no class
// path): hands on to android.app.RemoteInput.
package androidx.core.app;

import android.content.Intent;
import android.os.Bundle;

public class RemoteInput {
    private final android.app.RemoteInput mRemoteInput;

    private RemoteInput(android.app.RemoteInput remoteInput) {
        mRemoteInput = remoteInput;
    }

    android.app.RemoteInput framework() {
        return mRemoteInput;
    }

    /** Returns the typed-reply results carried by the intent, or null when there are none. */
    public static Bundle getResultsFromIntent(Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }

    /** Remote input builder over {@link android.app.RemoteInput.Builder}. */
    public static class Builder {
        private final android.app.RemoteInput.Builder mBuilder;

        public Builder(String resultKey) {
            mBuilder = new android.app.RemoteInput.Builder(resultKey);
        }

        public Builder setLabel(CharSequence label) {
            mBuilder.setLabel(label);
            return this;
        }

        public RemoteInput build() {
            return new RemoteInput(mBuilder.build());
        }
    }
}
