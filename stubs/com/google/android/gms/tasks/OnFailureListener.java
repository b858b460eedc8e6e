// Stand-in for Play services tasks' OnFailureListener (served only as an AAR, which Maven puts on
// no class path): called by the Task stand-in with a task's exception.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
