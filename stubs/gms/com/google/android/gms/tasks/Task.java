// Stand-in for Google Play services' Task: an already finished, successful task whose listeners
// run on the main thread, as Google's do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }

    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
        return this;
    }

    /** The stand-in's tasks do not fail. */
    public Task<T> addOnFailureListener(OnFailureListener l) { return this; }
}
