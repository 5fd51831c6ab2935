// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which
// Maven cannot resolve here: only the members the app calls. See README, "Stand-ins".
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/** A completed call: the stand-in's calls finish at once and do not fail. */
public final class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T value) {
        return new Task<>(value);
    }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return this;
    }
}
