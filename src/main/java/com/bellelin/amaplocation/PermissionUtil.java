/*
 * Static helpers a host activity calls to ask for foreground and background location, to leave
 * battery optimization, and to reach a maker's auto-start page. Each request method first checks
 * the current grant or exemption and does nothing when it is already held, so calling them again
 * is harmless. Permission answers arrive in the activity's onRequestPermissionsResult under the
 * two request codes below. The settings pages are opened with startActivity and report nothing
 * back.
 */
package com.bellelin.amaplocation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * 定位、后台定位、电池优化与自启动的权限申请
 */
public class PermissionUtil {

    /**
     * Request code for the fine and coarse location request. It differs from 200, so a result can
     * be told apart by its code alone.
     */
    public static final int REQUEST_LOCATION = 100;
    // AmapLocation.onRequestPermissionsResult 以此请求码回应后台定位被拒
    public static final int REQUEST_BACKGROUND_LOCATION = 200;

    // 申请前台定位权限
    public static void checkOnePermissions(Activity activity) {
        // Asks when either of the two is missing, but always asks for both together, so a user who
        // granted only coarse is asked for fine again.
        if (!granted(activity, Manifest.permission.ACCESS_FINE_LOCATION) || !granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    // Android 10 起申请后台定位权限
    public static void requestBackgroundLocationPermission(Activity activity) {
        // Below Android 10 there is no separate background permission, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_LOCATION);
        }
    }

    // Android 6 起申请忽略电池优化
    public static void requestBatteryOptimization(Application application, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The application context serves the service lookup and the package name. The activity
            // is still needed to start the page without a new-task flag.
            PowerManager powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(application.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + application.getPackageName()));
                activity.startActivity(intent);
            }
        }
    }

    // 打开厂商的自启动管理页面，未知厂商或页面不存在时打开应用详情页
    public static void startToAutoStartSetting(Activity activity) {
        // Matching is by lower-cased substring, so the maker string's letter case does not matter.
        // A maker that matches none of the four keys leaves component null and goes straight to
        // the details page.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        ComponentName component = null;
        if (manufacturer.contains("xiaomi")) {
            component = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            component = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else if (manufacturer.contains("oppo")) {
            component = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (manufacturer.contains("vivo")) {
            component = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        if (component == null) {
            activity.startActivity(details);
            return;
        }
        try {
            // A named page that is not installed makes startActivity throw
            // ActivityNotFoundException, which falls back to the same details page.
            activity.startActivity(new Intent().setComponent(component));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(details);
        }
    }

    private static boolean granted(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
