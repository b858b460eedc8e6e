package re.notifica;

/**
 * Answers an asynchronous call of the library, on the main thread.
 */
public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
