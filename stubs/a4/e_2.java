// Stand-in for Play services tasks' OnFailureListener, under its minified name: called by the
// a4.i_2 stand-in with a task's exception.
package a4;

import androidx.annotation.NonNull;

public interface e_2 {
    void onFailure(@NonNull Exception e);
}
