// Stand-in for Play services tasks' OnSuccessListener, under its minified name: called by the
// a4.i_2 stand-in with a task's result.
package a4;

public interface f_2<T> {
    void onSuccess(T result);
}
