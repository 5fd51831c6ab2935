// Stand-in for Google Play services' OnFailureListener (see Task.java and README, "Stand-ins").
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
