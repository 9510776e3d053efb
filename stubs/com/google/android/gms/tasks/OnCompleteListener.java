// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (not served
// by any registry). Called on the main looper when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
