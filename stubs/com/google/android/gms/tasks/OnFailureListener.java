// Stand-in for Google Play services tasks (a Google host): hears why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
