package com.lt.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's activity that the plug-ins run in.
 */
public class ActivityBase extends Activity {
    public interface PermissionCallback {
        void onResult(boolean granted, String[] denied);
    }

    private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<>();
    private int nextRequestCode = 1;

    /**
     * Calls back at once when all the permissions are granted, else after the user answers.
     */
    public void askPermissions(PermissionCallback callback, String[] permissions) {
        String[] missing = denied(permissions, null);
        if (missing.length == 0) {
            callback.onResult(true, missing);
            return;
        }
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, callback);
        requestPermissions(missing, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        if (callback == null) return;
        permissionCallbacks.remove(requestCode);
        String[] denied = denied(permissions, grantResults);
        callback.onResult(denied.length == 0, denied);
    }

    /**
     * The permissions not granted, by the results when given, else by the current state.
     */
    private String[] denied(String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            int result = grantResults != null && i < grantResults.length ? grantResults[i] : checkSelfPermission(permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        return denied.toArray(new String[0]);
    }
}
