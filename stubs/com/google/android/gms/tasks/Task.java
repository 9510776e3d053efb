// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served by any
// registry). A plain, working task: it is completed once through TaskCompletionSource, and every
// listener runs on the main looper (posted, never inline), also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    /** True once completed with a result (not with an exception). */
    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException before completion and RuntimeException (wrapping the cause) after a failure. */
    public abstract TResult getResult();

    /** The failure, or null when the task succeeded or has not completed. */
    public abstract Exception getException();

    /** Calls the listener on the main looper once the task completes. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** Like addOnCompleteListener(listener), but skips the call when the activity is finishing or destroyed by then. */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
