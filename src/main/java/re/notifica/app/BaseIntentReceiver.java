/*
 * Turns push payloads into Android notifications and routes SDK broadcast actions to overridable
 * callbacks. onReceive switches on the intent action, reads the parcelable extras and calls the
 * matching on... method, each of which only logs until a subclass overrides it; system pushes go
 * to handleSystemNotification, which refreshes the shared instance or one of its managers. Every
 * generateNotification overload funnels into the six-argument form, which builds a content
 * PendingIntent and a delete PendingIntent aimed back at the configured receiver, then layers
 * channel, group, style, sound, lights and action buttons onto one builder before posting. The
 * passbook helpers build their notifications the same way but post only after an asynchronous icon
 * load ends. All state is read from Notificare.shared(), so its application context, receiver
 * class, channels and icons must be configured before any of this runs.
 */
package re.notifica.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.model.NotificareSystemNotification;
import re.notifica.passbook.Passbook;
import re.notifica.util.AssetLoader;
import re.notifica.util.Log;

/**
 * Abstract so that an app supplies its own subclass; because onReceive is final, a subclass
 * changes behaviour only by overriding the callback methods and by calling the protected generate
 * and addToInbox helpers from them.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {
    private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    /**
     * Upper bound on rich-notification action buttons: an alert notification with more than this
     * many actions gets no buttons at all, not the first few. It is public, static and not final,
     * so any code can change the limit at runtime for every receiver.
     */
    public static int MAX_ACTION_SIZE = 3;



    /**
     * Handles a system push in place of the user-facing path. A null notification or one with a
     * null type is dropped without a log. Known types refresh shared SDK state; types rejected by
     * hasKnownType go to the overridable callback instead.
     */
    private void handleSystemNotification(NotificareSystemNotification systemNotification){
        if(systemNotification != null && systemNotification.getType() != null){
            if(systemNotification.hasKnownType()){
                if(systemNotification.getType().equals(NotificareSystemNotification.TYPE_APPLICATION_INFO)){
                    Log.i(TAG, "Received application info system notification");

                    // Application info changes are picked up by refreshing the whole shared
                    // instance.
                    Notificare.shared().refresh();
                }else if(systemNotification.getType().equals(NotificareSystemNotification.TYPE_PASSBOOK)){
                    Log.i(TAG, "Received passbook system notification");

                    // The passbook and inbox managers may be absent, so each refresh is skipped
                    // when its manager is null rather than failing.
                    if(Notificare.shared().getPassbookManager() != null){
                        Notificare.shared().getPassbookManager().refresh();
                    }
                }else if(systemNotification.getType().equals(NotificareSystemNotification.TYPE_INBOX)){
                    Log.i(TAG, "Received inbox system notification");

                    if(Notificare.shared().getInboxManager() != null){
                        Notificare.shared().getInboxManager().refresh();
                    }
                }else{
                    // Reached when hasKnownType reports true but the type matches none of the
                    // three constants above; such a type is only logged and never reaches the
                    // subclass callback.
                    Log.w(TAG, "Received unknown system notification, type " + systemNotification.getType());
                }
            }else{
                // Types that hasKnownType rejects are passed on so a subclass can act on them.
                onSystemNotificationReceived(systemNotification);
            }
        }
    }

    /**
     * Adds the item only when an inbox manager exists; otherwise the item is dropped without
     * error. onReceive calls this after fetching a notification that arrived partial or missing.
     */
    protected void addToInbox(NotificareInboxItem inboxItem){
        if(Notificare.shared().getInboxManager() != null){
            Notificare.shared().getInboxManager().addItem(inboxItem);
        }
    }

    protected void cancelRelevanceNotification(Passbook passbook){
        // Recomputes the tag from the passbook and cancels by it, which matches the tag both
        // passbook helpers below post under, so this removes whichever of the two is showing for
        // that passbook.
        Notificare.shared().cancelNotification(Notificare.shared().getRelevanceNotificationTag(passbook));
    }

    protected void generateNotification(String intentAction, int smallIcon, NotificareNotification notification, NotificareRemoteMessage remoteMessage) {
        // Convenience overload with no picture and no large icon; it goes straight to the
        // six-argument form.
        generateNotification(intentAction, smallIcon, notification, remoteMessage, null, null);
    }

    /**
     * Generates a notification on the message's channel, or on the default channel if the message has none
     * @param intentAction The action {@link String} to be sent in the intent
     * @param smallIcon The resource id for the small icon for the notification
     * @param notification The {@link NotificareNotification} of the notification
     * @param remoteMessage The {@link NotificareRemoteMessage} of the notification
     * @param picture A {@link Bitmap} to be shown on the bigPicture of {@link android.app.Notification.BigPictureStyle}
     * @param icon A {@link Bitmap} to be shown for the icon of the notification
     */
    protected void generateNotification(String intentAction, int smallIcon, NotificareNotification notification, NotificareRemoteMessage remoteMessage, Bitmap picture, Bitmap icon) {

        // The content intent names only a package and an action, so the activity that opens is
        // resolved by action inside this app, and the app must declare one that filters for
        // intentAction.
        Intent resultIntent = new Intent();
        resultIntent.setPackage(Notificare.shared().getApplicationContext().getPackageName());
        resultIntent.setAction(intentAction);
        // The remote message is always attached; the rich notification only when given, so whoever
        // handles this intent must treat the Notification extra as optional.
        resultIntent.putExtra("re.notifica.intent.extra.RemoteMessage", remoteMessage);
        if(notification != null) {
            resultIntent.putExtra("re.notifica.intent.extra.Notification", notification);
        }
        PendingIntent resultPendingIntent;
        // From API 31 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there; older versions get FLAG_CANCEL_CURRENT alone.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // The request code comes from getNotificationSequence. With FLAG_CANCEL_CURRENT, an
            // existing PendingIntent with the same request code and an equal intent is cancelled
            // and replaced, so distinct request codes keep taps on earlier notifications working.
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        }
        /** DELETE ACTION INTENT **/
        Intent deletedIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        // The delete intent is explicit, aimed at the configured receiver class, so a dismissal
        // comes back to onReceive. A RelevanceNotificationOpened action maps to
        // RelevanceNotificationDeleted and every other action to NotificationDeleted; for example
        // RemoteMessageOpened yields NotificationDeleted, whose case reads the RemoteMessage extra
        // copied next.
        deletedIntent.setAction(intentAction.equals("re.notifica.intent.action.RelevanceNotificationOpened") ? "re.notifica.intent.action.RelevanceNotificationDeleted" : "re.notifica.intent.action.NotificationDeleted");
        // Copies the remote message and optional notification so the delete handler sees the same
        // data as the content intent.
        if (resultIntent.getExtras() != null) {
            deletedIntent.putExtras(resultIntent.getExtras());
        }
        PendingIntent deletePendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The compat manager is used for the final post; the group check below needs the framework
        // manager instead.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());

        // Channel precedence: the message's own channel wins, otherwise the configured default; a
        // message naming channel "promo" posts there whatever the default is.
        String channelId = Notificare.shared().getDefaultChannel();
        // remoteMessage is dereferenced here and throughout without a check, so every caller must
        // pass a non-null message.
        if(remoteMessage.getNotificationChannel() != null){
            channelId = remoteMessage.getNotificationChannel();
        }
        Log.d(TAG, "Sending notification to channel " + channelId);
        // The alert text serves as both the collapsed content and the ticker, and the message's
        // sent time becomes the displayed timestamp rather than the posting time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext(), channelId)
                .setAutoCancel(Notificare.shared().getAutoCancel())
                .setSmallIcon(smallIcon)
                .setContentText(remoteMessage.getAlert())
                .setWhen(remoteMessage.getSentTime())
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setTicker(remoteMessage.getAlert());

        // Falls back to the application name when the message carries no title.
        String title = remoteMessage.getAlertTitle() != null ? remoteMessage.getAlertTitle() : Notificare.shared().getApplicationName();
        builder.setContentTitle(title);


        // Grouping applies only when the message names a group and the device runs API 24 or
        // later; elsewhere the notification is posted ungrouped.
        if (remoteMessage.getNotificationGroup() != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The framework manager is used here because getActiveNotifications is needed to
            // inspect what this app is already showing.
            NotificationManager notificationManagerGroup = (NotificationManager) Notificare.shared().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManagerGroup != null ){
                boolean groupExists = false;
                // A summary is posted only when no active notification is in this group.
                // Otherwise the existing summary is left in place.
                StatusBarNotification[] notifications = notificationManagerGroup.getActiveNotifications();

                // Scans this app's active notifications; the first one whose group equals the
                // message's group ends the scan.
                for (StatusBarNotification singleNotification: notifications) {
                    if(singleNotification.getNotification().getGroup() != null && singleNotification.getNotification().getGroup().equals(remoteMessage.getNotificationGroup())) {
                        groupExists = true;
                        break;
                    }
                }

                if (!groupExists) {
                    // The summary shares the child's channel, small icon, timestamp and
                    // auto-cancel setting but carries a fixed string resource as its text and is
                    // flagged as the group summary.
                    Notification summaryNotification = new NotificationCompat.Builder(Notificare.shared().getApplicationContext(), channelId)
                            .setAutoCancel(Notificare.shared().getAutoCancel())
                            .setSmallIcon(smallIcon)
                            .setContentText(Notificare.shared().getApplicationContext().getResources().getString(R.string.notificare_notification_group_summary))
                            .setWhen(remoteMessage.getSentTime())
                            .setGroup(remoteMessage.getNotificationGroup())
                            .setGroupSummary(true)
                            .build();
                    // Posted with the group name as tag and id 1, a pair distinct from the
                    // (notification id, 0) pair each child uses at the end of this method.
                    notificationManagerGroup.notify(remoteMessage.getNotificationGroup(), 1, summaryNotification);
                }

                // The child joins the group whether or not a summary was just posted, so later
                // messages in the same group attach under the first summary.
                builder.setGroup(remoteMessage.getNotificationGroup());
            }
        }

        // Accent color is applied only when configured; otherwise the system default color is
        // kept.
        if (Notificare.shared().wantsNotificationAccentColor()) {
            builder.setColor(Notificare.shared().getNotificationAccentColor());
        }
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        // With a picture, BigPictureStyle is used: the alert becomes the summary line, the picture
        // the expanded image, and bigLargeIcon sets the icon for the expanded view.
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(remoteMessage.getAlert())
                    .bigPicture(picture)
                    .bigLargeIcon(icon));
            // Replaces the icon set above for the collapsed view, so with a picture the supplied
            // icon shows only when expanded.
            builder.setLargeIcon(picture);
        }
        else{
            // Without a picture, BigTextStyle lets the full alert expand beyond one line, with the
            // subtitle as summary text when the message has one.
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            if(remoteMessage.getAlertSubtitle() != null){
                notificationStyle.setSummaryText(remoteMessage.getAlertSubtitle());
            }
            notificationStyle.bigText(remoteMessage.getAlert());
            builder.setStyle(notificationStyle);
        }

        // Applies wearable-specific extras to the builder through a WearableExtender.
        NotificationCompat.WearableExtender extend = new NotificationCompat.WearableExtender();
        builder.extend(extend);


        // Sound names: "default" asks for the system default sound; any other name is looked up as
        // a raw resource in the app's package, so "chime" resolves R.raw.chime. A lookup result of
        // 0 means no such resource, and then no sound is set here.
        if (remoteMessage.getSound() != null) {
            Log.d(TAG, "trying to use sound '" + remoteMessage.getSound() + "'");
            if(remoteMessage.getSound().equals("default")){
                // setDefaults replaces the default flags, and only DEFAULT_SOUND is requested, so
                // default vibration and lights are not turned on by this call.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            else{
                int resId = Notificare.shared().getApplicationContext().getResources().getIdentifier(remoteMessage.getSound(),
                        "raw", Notificare.shared().getApplicationContext().getPackageName());

                if( resId != 0){
                    Uri soundUri = Uri.parse("android.resource://" + Notificare.shared().getApplicationContext().getPackageName() + "/" + resId);
                    builder.setSound(soundUri);
                }
            }
        }

        // A message color wins over the configured default. Durations of 0 in the message fall
        // back to the defaults, so lightsOn 0 with lightsOff 500 gives (defaultOn, 500). When only
        // the default color exists, both default durations are used.
        if (remoteMessage.getLightsColor() != null) {
            try {
                // parseColor throws IllegalArgumentException for a color string it cannot read;
                // the catch below means a bad color only skips the lights and the notification is
                // still posted.
                int color = Color.parseColor(remoteMessage.getLightsColor());
                int on = remoteMessage.getLightsOn() !=0 ? remoteMessage.getLightsOn() : Notificare.shared().getDefaultLightsOn();
                int off = remoteMessage.getLightsOff() !=0 ? remoteMessage.getLightsOff() : Notificare.shared().getDefaultLightsOff();
                builder.setLights(color, on, off);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Color " + remoteMessage.getLightsColor() + " could not be parsed");
            }
        } else if (Notificare.shared().getDefaultLightsColor() != null) {
            try {
                int color = Color.parseColor(Notificare.shared().getDefaultLightsColor());
                builder.setLights(color, Notificare.shared().getDefaultLightsOn(), Notificare.shared().getDefaultLightsOff());
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Color " + Notificare.shared().getDefaultLightsColor() + " could not be parsed");
            }
        }

        /** Support for Categories actions **/
        if (Notificare.shared().getUseActionCategories()) {
            // Exactly one action source is used: category actions when enabled, rich notification
            // actions otherwise. The message must name a category that hasActionCategory confirms,
            // or no buttons are added.
            if (remoteMessage.getActionCategory() != null && Notificare.shared().hasActionCategory(remoteMessage.getActionCategory())) {
                JSONObject category = Notificare.shared().getApplicationInfo().getActionCategories().get(remoteMessage.getActionCategory());
                try {
                    // The category JSON must hold an "actions" array; if it is missing, the
                    // JSONException below ends button building.
                    JSONArray actions = category.getJSONArray("actions");
                    // Only the first two category actions become buttons; a category with four
                    // actions yields buttons for indices 0 and 1, plus the more button below when
                    // enabled.
                    for (int i = 0; i < actions.length() && i < 2; i++) {
                        JSONObject obj = actions.getJSONObject(i);
                        NotificareAction action = new NotificareAction(obj);

                        Intent actionIntent = new Intent();
                        // An action runs in the background (a broadcast to the receiver, no
                        // activity launched) only when it is a callback, needs no camera, and
                        // either needs no keyboard or runs on API 24+, where inline reply exists;
                        // every other action opens an activity in the app.
                        boolean backgroundAction = action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK) &&
                                !action.getCamera() &&
                                (!action.getKeyboard() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
                        if (backgroundAction) {
                            // An explicit component makes the broadcast reach the receiver class,
                            // where the RemoteMessageOpened case handles it.
                            actionIntent.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        } else {
                            // A package-only intent is resolved by its action to an activity in
                            // this app.
                            actionIntent.setPackage(Notificare.shared().getApplicationContext().getPackageName());
                        }

                        // Buttons reuse the tap action, so handlers tell a button press apart from
                        // a plain open only by the Action extra.
                        actionIntent.setAction("re.notifica.intent.action.RemoteMessageOpened");
                        actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                        // resultIntent always holds extras at this point because the remote
                        // message was put in above, so putExtras receives a non-null bundle.
                        actionIntent.putExtras(resultIntent.getExtras());



                        PendingIntent actionIntentPending;
                        // On API 31+ these are FLAG_MUTABLE, which lets the system fill
                        // RemoteInput results into the intent for keyboard actions.
                        if (android.os.Build.VERSION.SDK_INT >= 31) {
                            if (backgroundAction) {
                                actionIntentPending = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            } else {
                                actionIntentPending = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            }
                        } else {
                            if (backgroundAction) {
                                actionIntentPending = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            } else {
                                actionIntentPending = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        }

                        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(action.getIconResource(Notificare.shared().getApplicationContext()),
                                action.getLocalizedLabel(Notificare.shared().getApplicationContext()),
                                actionIntentPending);
                        NotificationCompat.Action compatAction = actionBuilder.build();

                        PendingIntent pendingIntent;
                        if (android.os.Build.VERSION.SDK_INT >= 31) {
                            if (backgroundAction) {
                                pendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            }
                        } else {
                            if (backgroundAction) {
                                pendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            } else {
                                pendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        }
                        // This is the button added to the visible notification; it carries a
                        // RemoteInput when the action asks for a keyboard and not a camera.
                        NotificationCompat.Action.Builder freeInputActionBuilder = new NotificationCompat.Action.Builder(action.getIconResource(Notificare.shared().getApplicationContext()),
                                action.getLocalizedLabel(Notificare.shared().getApplicationContext()),
                                pendingIntent);
                        if (action.getKeyboard() && !action.getCamera()) {
                            // Typed text is delivered under the TextReply key, which onReceive
                            // reads back through RemoteInput.getResultsFromIntent.
                            RemoteInput remoteInput = new RemoteInput.Builder("re.notifica.intent.extra.TextReply").setLabel(action.getLocalizedLabel(Notificare.shared().getApplicationContext())).build();
                            freeInputActionBuilder.addRemoteInput(remoteInput);
                        }

                        builder.addAction(freeInputActionBuilder.build());
                        extend.addAction(compatAction);
                    }
                    // When enabled and the category has more than two actions, adds a button with
                    // no icon (0) that reuses the content intent, so it opens the same screen as
                    // tapping the notification.
                    if(Notificare.shared().getShowMoreActionsButton() && actions.length() > 2) {
                        builder.addAction(0, Notificare.shared().getApplicationContext().getString(R.string.notificare_action_title_intent_more), resultPendingIntent);
                    }

                } catch (JSONException e) {
                    // A parse failure stops adding further buttons, but the notification is still
                    // posted with whatever was added before it.
                    Log.e(TAG, "could not parse notification actions for notificationManager", e);
                }
            }
        } else {
            /** Support for Rich Notification actions **/
            if (notification != null && notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
                // Rich actions apply only to alert-type notifications; other types, or a null
                // notification, get no buttons.
                ArrayList<NotificareAction> actions = notification.getActions();

                // All-or-nothing: between 1 and MAX_ACTION_SIZE actions are all added, while any
                // more adds none; with the default of 3, four actions produce no buttons.
                if (actions != null && actions.size() > 0 && actions.size() <= BaseIntentReceiver.MAX_ACTION_SIZE) {
                    for (NotificareAction action : actions) {

                        Intent actionIntent = new Intent();

                        // Same background rule as for category actions: only callbacks without
                        // camera, and with keyboard only on API 24+, go to the receiver.
                        boolean backgroundAction = action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK) &&
                                !action.getCamera() &&
                                (!action.getKeyboard() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

                        if (backgroundAction) {
                            actionIntent.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        } else {
                            actionIntent.setPackage(Notificare.shared().getApplicationContext().getPackageName());
                        }
                        actionIntent.setAction("re.notifica.intent.action.RemoteMessageOpened");
                        actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                        actionIntent.putExtras(resultIntent.getExtras());

                        PendingIntent actionIntentPending;

                        if (android.os.Build.VERSION.SDK_INT >= 31) {
                            if (backgroundAction) {
                                actionIntentPending = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                actionIntentPending = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            }
                        } else {
                            if (backgroundAction) {
                                actionIntentPending = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            } else {
                                actionIntentPending = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                        }
                        // Each button has no icon (0) and the localized label; its PendingIntent
                        // carries that button's own Action extra.
                        builder.addAction(0, action.getLocalizedLabel(Notificare.shared().getApplicationContext()), actionIntentPending);
                    }
                }
            }
        }

        // Posted with the message's notification id as tag and id 0, so a second message with the
        // same id replaces the first on screen.
        notificationManager.notify(remoteMessage.getNotificationId(), 0, builder.build());
    }


    protected void generateNotification(String intentAction, NotificareNotification notification, NotificareRemoteMessage remoteMessage) {
        // Uses the small icon configured on the shared instance.
        generateNotification(intentAction, Notificare.shared().getSmallIcon(), notification, remoteMessage);
    }

    /**
     * Generates a notification on the message's channel, or on the default channel if the message has none
     * @param intentAction The action {@link String} to be sent in the intent
     * @param notification The {@link NotificareNotification} of the notification
     * @param remoteMessage The {@link NotificareRemoteMessage} of the notification
     * @param picture A {@link Bitmap} to be shown on the bigPicture of {@link android.app.Notification.BigPictureStyle}
     */
    protected void generateNotification(String intentAction, NotificareNotification notification, NotificareRemoteMessage remoteMessage, Bitmap picture) {
        generateNotification(intentAction, Notificare.shared().getSmallIcon(), notification, remoteMessage, picture, null);
    }

    protected void generateNotification(NotificareNotification notification, NotificareRemoteMessage remoteMessage) {
        // Defaults intentAction to RemoteMessageOpened, so a dismissal of the result arrives as
        // NotificationDeleted.
        generateNotification("re.notifica.intent.action.RemoteMessageOpened", notification, remoteMessage);
    }

    protected void generateNotification(NotificareNotification notification, NotificareRemoteMessage remoteMessage, final Bitmap picture) {
        // Same default action as above, with a picture and no separate large icon.
        generateNotification("re.notifica.intent.action.RemoteMessageOpened", notification, remoteMessage, picture);
    }

    /**
     * Builds an auto-cancelling notification on the passbook channel that opens the configured
     * passbook activity, and posts it under the passbook's relevance tag once its icon has loaded.
     * Because it uses that tag and id 0 like generateRelevanceNotification, an update replaces a
     * relevance notification for the same passbook and the other way round.
     */
    protected void generatePassbookUpdateNotification(int smallIcon, Passbook passbook, String updateText) {
        // The displayed time is the moment of building, not any server time.
        long time = System.currentTimeMillis();

        /** CONTENT INTENT **/

        Intent resultIntent =
                new Intent()
                        .setAction("re.notifica.intent.action.PassbookOpened")
                        .setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookActivity())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("re.notifica.intent.extra.Passbook", passbook);

        // The content intent is explicit and carries FLAG_ACTIVITY_NEW_TASK, which is needed to
        // start an activity from outside an activity context.
        PendingIntent resultPendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else{
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        /** DELETE ACTION INTENT **/
        Intent deletedIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        // Dismissal comes back to the receiver as PassbookUpdateNotificationDeleted, whose handler
        // reads the Passbook extra copied next.
        deletedIntent.setAction("re.notifica.intent.action.PassbookUpdateNotificationDeleted");
        if (resultIntent.getExtras() != null) {
            deletedIntent.putExtras(resultIntent.getExtras());
        }
        PendingIntent deletePendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The title comes from the passbook description and the text from updateText, which also
        // fills the ticker and the expanded text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookChannel())
                .setAutoCancel(true)
                .setSmallIcon(smallIcon)
                .setContentTitle(passbook.getDescription())
                .setContentText(updateText)
                .setWhen(time)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setTicker(updateText);

        if (Notificare.shared().wantsNotificationAccentColor()) {
            builder.setColor(Notificare.shared().getNotificationAccentColor());
        }
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(updateText));

        NotificationCompat.WearableExtender extend = new NotificationCompat.WearableExtender();
        builder.extend(extend);

        // final so the anonymous callback below can use it.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());

        // Posting happens only inside the callback, on success and on error alike, so the
        // notification appears once the icon load finishes or fails; a failure only costs the
        // large icon.
        AssetLoader.loadImage(passbook.getIcon(), new NotificareCallback<Bitmap>() {

            @Override
            public void onSuccess(Bitmap result) {
                // A null bitmap on success is treated like a missing icon and the notification is
                // still posted.
                if (result != null) {
                    builder.setLargeIcon(result);
                }

                notificationManager.notify(Notificare.shared().getRelevanceNotificationTag(passbook), 0, builder.build());
            }

            @Override
            public void onError(NotificareError e) {
                notificationManager.notify(Notificare.shared().getRelevanceNotificationTag(passbook), 0, builder.build());
            }
        });
    }

    /**
     * Like generatePassbookUpdateNotification, but titled with the application name, not
     * auto-cancelled, and ongoing when configured, so it stays until cancelRelevanceNotification
     * removes it or, when not ongoing, the user dismisses it.
     */
    protected void generateRelevanceNotification(int smallIcon, final Passbook passbook, String relevanceText) {
        long time = System.currentTimeMillis();

        /** CONTENT INTENT **/

        Intent resultIntent =
                new Intent()
                        .setAction("re.notifica.intent.action.PassbookOpened")
                        .setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookActivity())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("re.notifica.intent.extra.Passbook", passbook);

        PendingIntent resultPendingIntent;

        if (android.os.Build.VERSION.SDK_INT >= 31) {
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else{
            resultPendingIntent = PendingIntent.getActivity(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /** DELETE ACTION INTENT **/
        Intent deletedIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        // Dismissal comes back as RelevanceNotificationDeleted, which onReceive routes to
        // onRelevanceNotificationDeleted.
        deletedIntent.setAction("re.notifica.intent.action.RelevanceNotificationDeleted");
        if (resultIntent.getExtras() != null) {
            deletedIntent.putExtras(resultIntent.getExtras());
        }
        PendingIntent deletePendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookChannel())
                .setSmallIcon(smallIcon)
                .setContentTitle(Notificare.shared().getApplicationName())
                .setContentText(relevanceText)
                .setWhen(time)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setTicker(relevanceText);

        if (Notificare.shared().wantsNotificationAccentColor()) {
            builder.setColor(Notificare.shared().getNotificationAccentColor());
        }
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(relevanceText));
        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(Notificare.shared().isPassbookRelevanceOngoing());

        NotificationCompat.WearableExtender extend = new NotificationCompat.WearableExtender();
        builder.extend(extend);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());

        // As for update notifications, posting waits for the icon load and happens on success or
        // error alike; passbook is final so this callback can read it.
        AssetLoader.loadImage(passbook.getIcon(), new NotificareCallback<Bitmap>() {

            @Override
            public void onSuccess(Bitmap result) {
                if (result != null) {
                    builder.setLargeIcon(result);
                }

                notificationManager.notify(Notificare.shared().getRelevanceNotificationTag(passbook), 0, builder.build());
            }

            @Override
            public void onError(NotificareError e) {
                notificationManager.notify(Notificare.shared().getRelevanceNotificationTag(passbook), 0, builder.build());
            }
        });
    }

    // OVERRIDABLE METHODS

    public void onActionReceived(Uri uri) {
        // Called for CustomAction broadcasts with the intent's data URI, which is null when the
        // intent has none.
        Log.i(TAG, "Action received, please override onActionReceived if you want to receive these intents");
    }

    public void onApplicationInfoLoaded() {
        // onReceive calls this only once application info is loaded; otherwise it logs and skips
        // the call.
        Log.i(TAG, "Notificare application info is loaded, please override onApplicationInfoLoaded if you want to receive these intents");
    }

    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        // Called for BeaconTransition with transition value 0; the beacon is passed as read from
        // the intent and is null when the extra is absent.
        Log.i(TAG, "Beacon enter received, please override onBeaconEnter if you want to receive these intents");
    }

    public void onBeaconRegionExit(NotificareBeacon beacon) {
        // Called for BeaconTransition with transition value 1.
        Log.i(TAG, "Beacon exit received, please override onBeaconExit if you want to receive these intents");
    }

    public void onBeaconStopForegroundScan() {
        // Called for BeaconStopForegroundScan, which carries no extras.
        Log.i(TAG, "Stop beacon foreground scan requested, please override onBeaconStopForegroundScan if you want to receive these intents");
    }

    public void onDeviceRegistered(NotificareDevice device) {
        // The device is passed as read from the intent and is null when the extra is absent.
        Log.i(TAG, "Device registered to Notificare, please override onDeviceRegistered if you want to receive these intents");
    }

    public void onNotificationDeleted(NotificareRemoteMessage remoteMessage) {
        // Reached only when the deleted broadcast carried a RemoteMessage extra, so remoteMessage
        // is never null here.
        Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
    }

    public void onNotificationOpenRegistered(NotificareNotification notification, Boolean handled) {
        // Called only when the Notification extra is present; handled is false when the flag is
        // missing.
        Log.i(TAG, "Notification open was registered, please override onNotificationOpenRegistered if you want to receive these intents");
    }

    public void onNotificationReceived(NotificareRemoteMessage remoteMessage) {
        // Receives only non-system messages; system pushes go to handleSystemNotification or a
        // refresh instead.
        Log.i(TAG, "Notification received, please override onNotificationReceived if you want to receive these intents");
    }

    public void onPassbookRelevanceEnded(Passbook passbook) {
        // Called with a non-null passbook when the relevance flag is false or missing.
        Log.i(TAG, "Passbook relevance ended, please override onPassbookRelevanceEnded if you want to receive these intents");
    }

    public void onPassbookRelevanceStarted(Passbook passbook, String relevanceText) {
        // relevanceText is null when the broadcast has no RelevanceText extra.
        Log.i(TAG, "Passbook relevance started, please override onPassbookRelevanceStarted if you want to receive these intents");
    }

    public void onPassbookUpdateNotificationDeleted(Passbook passbook) {
        // Triggered when the user dismisses a notification built by
        // generatePassbookUpdateNotification.
        Log.i(TAG, "PassbookUpdate notification deleted, please override onPassbookUpdateNotificationDeleted if you want to receive these intents");
    }

    public void onPassbookUpdated(Passbook passbook, String updateText) {
        // Both arguments are non-null; onReceive drops the broadcast otherwise.
        Log.i(TAG, "Passbook updated, please override onPassbookUpdated if you want to receive these intents");
    }

    public void onRangingBeacons(List<NotificareBeacon> beacons) {
        // The list is passed as read from the intent, null included.
        Log.i(TAG, "Ranging beacons received, please override onRangingBeacons if you want to receive these intents");
    }

    public void onReady() {
        // Like onApplicationInfoLoaded, called only once application info is loaded.
        Log.i(TAG, "Notificare is ready, please override onReady if you want to receive these intents");
    }

    /**
     * Final dispatcher: every SDK broadcast arrives here and is mapped by its action to at most
     * one callback after its extras are read. Unknown and null actions are ignored. The
     * RemoteMessageOpened case may call the subclass later, from the fetchNotification callback,
     * after this method has returned.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        // Needed because a switch on a null String throws NullPointerException.
        if (action == null) {
            return;
        }

        switch (action) {

            case "re.notifica.intent.action.ApplicationInfoLoaded":
                // Guards against the broadcast arriving before application info exists; the
                // callback is skipped, not deferred.
                if (Notificare.shared().getApplicationInfo() != null) {
                    onApplicationInfoLoaded();
                } else {
                    Log.w(TAG, "application info intent was called before applicationInfo was fetched");
                }
                return;
            case "re.notifica.intent.action.BeaconTransition":
                // A missing extra defaults to 0 and so counts as an enter; values other than 0 and
                // 1 call nothing.
                int transition = intent.getIntExtra("re.notifica.intent.extra.BeaconTransition", 0);
                NotificareBeacon beacon = intent.getParcelableExtra("re.notifica.intent.extra.Beacon");

                // 0 is an enter transition, 1 an exit transition
                if (transition == 0) {
                    onBeaconRegionEnter(beacon);
                } else if (transition == 1) {
                    onBeaconRegionExit(beacon);
                }
                return;
            case "re.notifica.intent.action.BeaconStopForegroundScan":
                onBeaconStopForegroundScan();
                return;
            case "re.notifica.intent.action.DeviceRegistered":
                NotificareDevice device = intent.getParcelableExtra("re.notifica.intent.extra.Device");
                onDeviceRegistered(device);
                return;
            case "re.notifica.intent.action.Error":
                // The message is passed as read and is null when the extra is absent.
                onRegistrationError(intent.getStringExtra("re.notifica.intent.extra.ErrorMessage"));
                return;
            case "re.notifica.intent.action.NotificationDeleted":
                // Delete intents built by generateNotification copy the content intent's extras,
                // so this extra is normally present; without it nothing is called.
                NotificareRemoteMessage deletedMessage = intent.getParcelableExtra("re.notifica.intent.extra.RemoteMessage");
                if(deletedMessage != null){
                    Log.d(TAG, "Notification deleted: " + deletedMessage.getId());
                    onNotificationDeleted(deletedMessage);
                }
                return;
            case "re.notifica.intent.action.NotificationReceived":
                NotificareRemoteMessage receivedMessage = intent.getParcelableExtra("re.notifica.intent.extra.RemoteMessage");
                if (receivedMessage != null) {
                    // System pushes never reach onNotificationReceived: those with a system type
                    // go through handleSystemNotification, those without one only refresh the
                    // shared instance.
                    if(receivedMessage.isSystem()){
                        Log.d(TAG, "System push received");
                        if(receivedMessage.getSystemType() != null){
                            NotificareSystemNotification systemNotification = new NotificareSystemNotification(receivedMessage);
                            handleSystemNotification(systemNotification);
                        }else{
                            Notificare.shared().refresh();
                        }

                    }
                    else{
                        Log.d(TAG, "Notification received: " + receivedMessage.getAlert());
                        onNotificationReceived(receivedMessage);
                    }
                }
                return;
            case "re.notifica.intent.action.NotificationOpenRegistered":
                // Skips the callback entirely when the Notification extra is absent.
                if (intent.hasExtra("re.notifica.intent.extra.Notification")) {
                    onNotificationOpenRegistered(
                            intent.getParcelableExtra("re.notifica.intent.extra.Notification"),
                            intent.getBooleanExtra("re.notifica.intent.extra.NotificationHandled", false));
                }
                return;
            case "re.notifica.intent.action.NotificationOpened":
                // This action only logs an error; no callback is dispatched.
                Log.e(TAG, "Notification opened received, please refactor your code to handle remote messages yourself");
                return;
            case "re.notifica.intent.action.PassbookRelevance":
                Passbook passbook = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                // A missing relevance flag reads as false, so such a broadcast ends relevance.
                boolean isRelevant = intent.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", false);
                if (passbook != null) {
                    if (isRelevant) {
                        onPassbookRelevanceStarted(passbook, intent.getStringExtra("re.notifica.intent.extra.RelevanceText"));
                    } else {
                        onPassbookRelevanceEnded(passbook);
                    }
                }
                return;
            case "re.notifica.intent.action.PassbookUpdate":
                Passbook updated = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                String text = intent.getStringExtra("re.notifica.intent.extra.UpdateText");
                // Both the passbook and the text are required; if either is missing the broadcast
                // is dropped.
                if (updated != null && text != null) {
                    onPassbookUpdated(updated, text);
                }
                return;
            case "re.notifica.intent.action.BeaconRanging":
                List<NotificareBeacon> beacons = intent.getParcelableArrayListExtra("re.notifica.intent.extra.Beacons");
                onRangingBeacons(beacons);
                // break leaves the switch, and since nothing follows it the method then returns,
                // as the other cases do.
                break;
            case "re.notifica.intent.action.Ready":
                if (Notificare.shared().getApplicationInfo() != null) {
                    onReady();
                } else {
                    Log.w(TAG, "ready intent was called before applicationInfo was fetched");
                }
                return;
            case "re.notifica.intent.action.RemoteMessageOpened":
                // Action buttons with backgroundAction set arrive here as explicit broadcasts. The
                // message is dereferenced at once, so such intents must carry the RemoteMessage
                // extra.
                NotificareRemoteMessage message = intent.getParcelableExtra("re.notifica.intent.extra.RemoteMessage");
                Log.d(TAG, "Notification opened: " + message.getId());

                NotificareAction notificationAction = intent.getParcelableExtra("re.notifica.intent.extra.Action");
                // Inline reply text is read under the same TextReply key used when the button was
                // built; with no reply it stays null.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                CharSequence input = null;
                if (remoteInput != null) {
                    input = remoteInput.getCharSequence("re.notifica.intent.extra.TextReply");
                }

                NotificareNotification notification = intent.getParcelableExtra("re.notifica.intent.extra.Notification");
                // A complete notification from the extras is used directly; a missing or partial
                // one is fetched by message id first.
                if (notification != null && !notification.isPartial()) {
                    Log.d(TAG, "Notification was already fetched");
                    onRemoteMessageOpened(notification, message.getInboxItemId(), notificationAction, input);

                } else {
                    // The anonymous callback can only capture effectively final locals, and input
                    // is reassigned above, so a final copy is made.
                    final CharSequence finalInput = input;
                    Notificare.shared().fetchNotification(message.getId(), new NotificareCallback<NotificareNotification>() {
                        @Override
                        public void onError(NotificareError notificareError) {
                            // A fetch error only logs; onRemoteMessageOpened is not called.
                            Log.e(TAG, "Could not fetch notification: " + notificareError.getMessage());
                        }

                        @Override
                        public void onSuccess(final NotificareNotification notification) {
                            if (notification != null) {
                                Log.d(TAG, "Notification was successfully fetched");
                                // Only the fetched path adds an inbox item, using the sent time as
                                // its date, false as its third argument and an expiry date only
                                // when expires is positive, so 0 gives null. It is added before
                                // the callback runs, so the inbox already holds it when the
                                // subclass is called.
                                addToInbox(
                                        new NotificareInboxItem(
                                                message.getInboxItemId(),
                                                notification,
                                                false,
                                                new Date(message.getSentTime()),
                                                message.getVisible(),
                                                message.getExpires() > 0 ? new Date(message.getExpires()) : null
                                                )
                                        );
                                onRemoteMessageOpened(notification, message.getInboxItemId(), notificationAction, finalInput);

                            } else {
                                Log.e(TAG, "Could not fetch notification");
                            }
                        }
                    });
                }
                return;
            case "re.notifica.intent.action.RelevanceNotificationDeleted":
                Log.d(TAG, "PassbookRelevance notification deleted");

                // onRelevanceNotificationDeleted is called only with a non-null passbook.
                Passbook deletedpassbook = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                if (deletedpassbook != null) {
                    onRelevanceNotificationDeleted(deletedpassbook);
                }
                return;
            case "re.notifica.intent.action.PassbookUpdateNotificationDeleted":
                Log.d(TAG, "PassbookUpdate notification deleted");

                // onPassbookUpdateNotificationDeleted is likewise called only with a non-null
                // passbook.
                Passbook deletedPassbook = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                if (deletedPassbook != null) {
                    onPassbookUpdateNotificationDeleted(deletedPassbook);
                }
                return;
            case "re.notifica.intent.action.ServicesError":
                // A missing error code reads as 0.
                onServicesError(intent.getIntExtra("re.notifica.intent.extra.ErrorCode", 0));
                return;
            case "re.notifica.intent.action.UrlClicked":
                // Passes the intent's data URI and its whole extras bundle; either may be null.
                onUrlClicked(intent.getData(), intent.getExtras());
                return;
            case "re.notifica.intent.action.CustomAction":
                onActionReceived(intent.getData());
                return;
            default:
                // Any other action is ignored without a log.
                return;
        }
    }

    public void onRegistrationError(String reason) {
        // Receives the Error broadcast's message, which is null when the extra is absent.
        Log.i(TAG, "Registration failed, please override onRegistrationError if you want to receive these intents");
    }

    public void onRelevanceNotificationDeleted(Passbook passbook) {
        // Called when the user dismisses a relevance notification, or a notification generated
        // with intentAction RelevanceNotificationOpened.
        Log.i(TAG, "PassbookRelevance notification deleted, please override onRelevanceNotificationDeleted if you want to receive these intents");
    }

    public void onRemoteMessageOpened(NotificareNotification notification, String inboxItemId, NotificareAction action, CharSequence textInput) {
        // notification is complete here, having arrived non-partial or been fetched. action is
        // null when no button was pressed, textInput null when no inline reply was typed.
        Log.i(TAG, "Notification opened, please override onRemoteMessageOpened if you want to receive these intents");
    }

    public void onServicesError(int errorCode) {
        // errorCode is 0 when the broadcast lacks the ErrorCode extra.
        Log.i(TAG, "Services error received, please override onServicesError if you want to receive these intents");
    }

    public void onSystemNotificationReceived(NotificareSystemNotification systemNotification) {
        // Receives only system notifications whose type hasKnownType rejects.
        Log.i(TAG, "Notification received, please override onSystemNotificationReceived if you want to receive these intents");
    }

    public void onUrlClicked(Uri url, Bundle extras) {
        // Receives the UrlClicked intent's data URI and its extras bundle, as read.
        Log.i(TAG, "URL clicked, please override onUrlClicked if you want to receive these intents");
    }

}
