// Stand-in for the notification compat library's NotificationManagerCompat, under its minified
// name: hands on to android.app.NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class n_2 {
    private final NotificationManager mManager;

    private n_2(Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static n_2 e(Context context) {
        return new n_2(context);
    }

    public void i(String tag, int id, Notification notification) {
        mManager.notify(tag, id, notification);
    }
}
