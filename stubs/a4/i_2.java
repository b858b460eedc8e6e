// Stand-in for Play services tasks' Task, under its minified name: an already completed task that
// hands its result or exception on to the listeners as soon as they are added.
package a4;

public class i_2<T> {
    private final T mResult;
    private final Exception mException;

    private i_2(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <T> i_2<T> forResult(T result) {
        return new i_2<>(result, null);
    }

    public static <T> i_2<T> forException(Exception exception) {
        return new i_2<>(null, exception);
    }

    /** Calls the listener at once when the task succeeded. */
    public i_2<T> f(f_2<? super T> listener) {
        if (mException == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    /** Calls the listener at once when the task failed. */
    public i_2<T> d(e_2 listener) {
        if (mException != null) {
            listener.onFailure(mException);
        }
        return this;
    }
}
