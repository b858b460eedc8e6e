// Stand-in for Play services tasks' OnSuccessListener (served only as an AAR, which Maven puts on
// no class path): called by the Task stand-in with a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
