/*
 * Shared instance that asks for location permission and answers each request through a listener. A
 * permission already held is answered at once. Otherwise the listener is filed under the request
 * code, and the host activity must pass its permission result to onRequestPermissionsResult to
 * release it. One pending listener is kept per code, so a repeated request replaces the earlier
 * one.
 */
package com.velrotor.amaptrack.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Location permission checks; a check that has to ask is answered from onRequestPermissionsResult.
 */
public class PermissionUtil {

    public interface OnPermissionListener {
        void onCompleted(boolean isGuaranteed, String msg);
    }

    private static final int REQUEST_LOCATION = 1001;
    private static final int REQUEST_ALWAYS_LOCATION = 1002;
    private static final PermissionUtil INSTANCE = new PermissionUtil();
    private final Map<Integer, OnPermissionListener> listeners = new HashMap<>();

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        // Only fine location counts as granted here, although both fine and coarse are requested.
        if (granted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            listener.onCompleted(true, "已授权定位权限");
            return;
        }
        listeners.put(REQUEST_LOCATION, listener);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        // 低于 Android 10 时前台定位即可后台定位
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkLocationPermission(activity, listener);
            return;
        }
        if (grantedAlwaysLocation(activity)) {
            listener.onCompleted(true, "已授权后台定位权限");
            return;
        }
        listeners.put(REQUEST_ALWAYS_LOCATION, listener);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                REQUEST_ALWAYS_LOCATION);
    }

    /**
     * Below Android 10, fine location stands for background access, matching the fallback in
     * checkAlwaysLocationPermission.
     */
    public boolean grantedAlwaysLocation(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return granted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return granted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each answer fire only once. Codes from other requesters find no listener
        // and are ignored.
        OnPermissionListener listener = listeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        // Only the first result is judged, which is fine location for request 1001. An empty array
        // counts as refused.
        boolean isGuaranteed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        listener.onCompleted(isGuaranteed, isGuaranteed ? "已授权" : "用户拒绝了定位权限");
    }

    private static boolean granted(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
