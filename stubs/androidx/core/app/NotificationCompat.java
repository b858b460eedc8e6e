// Stand-in for androidx.core's NotificationCompat (served only as an AAR, which Maven puts on no
// class path): hands on to android.app.Notification.Builder and its styles, actions and wearable
// extender.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    /** Notification builder over {@link Notification.Builder}. */
    public static class Builder {
        private final Notification.Builder mBuilder;

        /**
         * Calls the framework constructor that takes a channel id, which exists only from API 26,
         * so this stub fails on older devices, unlike androidx, whose builder accepts a channel id
         * on every API level.
         */
        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSmallIcon(int smallIcon) {
            mBuilder.setSmallIcon(smallIcon);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            mBuilder.setContentIntent(contentIntent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent deleteIntent) {
            mBuilder.setDeleteIntent(deleteIntent);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            mBuilder.setTicker(ticker);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setGroup(String group) {
            mBuilder.setGroup(group);
            return this;
        }

        public Builder setGroupSummary(boolean groupSummary) {
            mBuilder.setGroupSummary(groupSummary);
            return this;
        }

        public Builder setColor(int color) {
            mBuilder.setColor(color);
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) {
            mBuilder.setLargeIcon(largeIcon);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws NullPointerException in this stub, unlike androidx, which
            // accepts null and clears the style.
            mBuilder.setStyle(style.framework());
            return this;
        }

        /** Applies the extender now, as the library does; actions added to it later are not seen. */
        public Builder extend(WearableExtender extender) {
            mBuilder.extend(extender.framework());
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder addAction(Action action) {
            mBuilder.addAction(action.framework());
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    /** Common base of the styles. */
    public abstract static class Style {
        abstract Notification.Style framework();
    }

    /** Big picture style over {@link Notification.BigPictureStyle}. */
    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public BigPictureStyle setSummaryText(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        public BigPictureStyle bigPicture(Bitmap picture) {
            mStyle.bigPicture(picture);
            return this;
        }

        public BigPictureStyle bigLargeIcon(Bitmap largeIcon) {
            mStyle.bigLargeIcon(largeIcon);
            return this;
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    /** Big text style over {@link Notification.BigTextStyle}. */
    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle setSummaryText(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        public BigTextStyle bigText(CharSequence bigText) {
            mStyle.bigText(bigText);
            return this;
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    /** Wearable extender over {@link Notification.WearableExtender}. */
    public static class WearableExtender {
        private final Notification.WearableExtender mExtender = new Notification.WearableExtender();

        public WearableExtender addAction(Action action) {
            mExtender.addAction(action.framework());
            return this;
        }

        Notification.WearableExtender framework() {
            return mExtender;
        }
    }

    /** Action over {@link Notification.Action}. */
    public static class Action {
        private final Notification.Action mAction;

        Action(Notification.Action action) {
            mAction = action;
        }

        Notification.Action framework() {
            return mAction;
        }

        /** Action builder over {@link Notification.Action.Builder}. */
        public static class Builder {
            private final Notification.Action.Builder mBuilder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mBuilder = new Notification.Action.Builder(icon, title, intent);
            }

            public Builder addRemoteInput(RemoteInput remoteInput) {
                mBuilder.addRemoteInput(remoteInput.framework());
                return this;
            }

            public Action build() {
                return new Action(mBuilder.build());
            }
        }
    }
}
