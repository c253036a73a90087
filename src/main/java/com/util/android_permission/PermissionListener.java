package com.util.android_permission;

import androidx.annotation.NonNull;

/**
 * The answer to a permission request.
 */
public interface PermissionListener {
    void permissionGranted(@NonNull String[] permission);

    void permissionDenied(@NonNull String[] permission);
}
