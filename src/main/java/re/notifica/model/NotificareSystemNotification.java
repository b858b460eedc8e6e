package re.notifica.model;

/**
 * A system push: a message that asks the library (or the app, for types outside the library's
 * namespace) to act rather than to show something.
 */
public class NotificareSystemNotification {

    public static final String TYPE_APPLICATION_INFO = "re.notifica.notification.system.Application";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.system.Passbook";
    public static final String TYPE_INBOX = "re.notifica.notification.system.Inbox";

    private final String mType;

    public NotificareSystemNotification(NotificareRemoteMessage remoteMessage) {
        mType = remoteMessage.getSystemType();
    }

    public String getType() {
        return mType;
    }

    /**
     * True for types in the library's own namespace.
     */
    public boolean hasKnownType() {
        return mType != null && mType.startsWith("re.notifica.");
    }
}
