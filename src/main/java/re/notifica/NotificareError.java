package re.notifica;

/**
 * A failed call of the library, with its message.
 */
public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(String message, Throwable cause) {
        super(message, cause);
    }
}
