// Stand-in for the notification compat library's NotificationCompat, under its minified name:
// hands on to android.app.Notification.Builder and its styles, actions and wearable extender.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class k_2 {

    /** Notification builder over {@link Notification.Builder}. */
    public static class e_2 {
        private final Notification.Builder mBuilder;

        public e_2(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public e_2 n(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public e_2 M(int smallIcon) {
            mBuilder.setSmallIcon(smallIcon);
            return this;
        }

        public e_2 t(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public e_2 V(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public e_2 s(PendingIntent contentIntent) {
            mBuilder.setContentIntent(contentIntent);
            return this;
        }

        public e_2 w(PendingIntent deleteIntent) {
            mBuilder.setDeleteIntent(deleteIntent);
            return this;
        }

        public e_2 Q(CharSequence ticker) {
            mBuilder.setTicker(ticker);
            return this;
        }

        public e_2 u(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public e_2 z(String group) {
            mBuilder.setGroup(group);
            return this;
        }

        public e_2 B(boolean groupSummary) {
            mBuilder.setGroupSummary(groupSummary);
            return this;
        }

        public e_2 q(int color) {
            mBuilder.setColor(color);
            return this;
        }

        public e_2 C(Bitmap largeIcon) {
            mBuilder.setLargeIcon(largeIcon);
            return this;
        }

        public e_2 O(Style style) {
            mBuilder.setStyle(style.framework());
            return this;
        }

        /** Applies the extender now, as the library does; actions added to it later are not seen. */
        public e_2 d(k_3 extender) {
            mBuilder.extend(extender.framework());
            return this;
        }

        @SuppressWarnings("deprecation")
        public e_2 v(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        @SuppressWarnings("deprecation")
        public e_2 N(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        @SuppressWarnings("deprecation")
        public e_2 D(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public e_2 b(a_2 action) {
            mBuilder.addAction(action.framework());
            return this;
        }

        @SuppressWarnings("deprecation")
        public e_2 a(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public e_2 G(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Notification c() {
            return mBuilder.build();
        }
    }

    /** Common base of the styles. */
    public abstract static class Style {
        abstract Notification.Style framework();
    }

    /** Big picture style over {@link Notification.BigPictureStyle}. */
    public static class b_2 extends Style {
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public b_2 C(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        public b_2 z(Bitmap picture) {
            mStyle.bigPicture(picture);
            return this;
        }

        public b_2 y(Bitmap largeIcon) {
            mStyle.bigLargeIcon(largeIcon);
            return this;
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    /** Big text style over {@link Notification.BigTextStyle}. */
    public static class c_2 extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public c_2 z(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        public c_2 x(CharSequence bigText) {
            mStyle.bigText(bigText);
            return this;
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    /** Wearable extender over {@link Notification.WearableExtender}. */
    public static class k_3 {
        private final Notification.WearableExtender mExtender = new Notification.WearableExtender();

        public k_3 b(a_2 action) {
            mExtender.addAction(action.framework());
            return this;
        }

        Notification.WearableExtender framework() {
            return mExtender;
        }
    }

    /** Action over {@link Notification.Action}. */
    public static class a_2 {
        private final Notification.Action mAction;

        a_2(Notification.Action action) {
            mAction = action;
        }

        Notification.Action framework() {
            return mAction;
        }

        /** Action builder over {@link Notification.Action.Builder}. */
        public static class a_3 {
            private final Notification.Action.Builder mBuilder;

            @SuppressWarnings("deprecation")
            public a_3(int icon, CharSequence title, PendingIntent intent) {
                mBuilder = new Notification.Action.Builder(icon, title, intent);
            }

            public a_3 a(p_2 remoteInput) {
                mBuilder.addRemoteInput(remoteInput.framework());
                return this;
            }

            public a_2 b() {
                return new a_2(mBuilder.build());
            }
        }
    }
}
