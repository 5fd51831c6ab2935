// Stand-in for Google Play services' OnSuccessListener (see Task.java and README, "Stand-ins").
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
