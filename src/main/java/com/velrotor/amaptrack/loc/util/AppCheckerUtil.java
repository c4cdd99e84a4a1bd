/*
 * One shared instance keeps at most one pending listener for notifications and one for the battery
 * exemption. A check whose state is already good answers at once. Otherwise it stores the
 * listener, opens the right settings page with a new-task flag, and leaves the answer to onResume,
 * which the host must call from its activity's onResume. A second check of the same kind before
 * then replaces the first listener, which is never called.
 */
package com.velrotor.amaptrack.loc.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Device checks for notifications and battery optimization. When a check opens a settings page,
 * its listener gets the fresh state at the next onResume.
 */
public class AppCheckerUtil {

    public interface OnResultListener {
        void onResult(boolean result);
    }

    private static final AppCheckerUtil INSTANCE = new AppCheckerUtil();
    private OnResultListener notificationsListener;
    private OnResultListener batteryListener;

    public static AppCheckerUtil getInstance() {
        return INSTANCE;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    //请求将当前应用加入电池优化白名单
    public static void requestIgnoreBatteryOptimizations(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        start(context, intent);
    }

    //打开应用详情设置页面
    public static void goSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        start(context, intent);
    }

    public void checkNotificationsEnabled(Context context, OnResultListener listener) {
        if (areNotificationsEnabled(context)) {
            listener.onResult(true);
            return;
        }
        notificationsListener = listener;
        // From Android 8 on, the app's own notification page can be opened by package; older
        // versions fall back to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            start(context, intent);
        } else {
            goSelfSetting(context);
        }
    }

    public void checkIgnoringBatteryOptimizations(Context context, OnResultListener listener) {
        // Below Android 6 there is no battery exemption, so the check answers true without asking
        // the PowerManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isIgnoringBatteryOptimizations(context)) {
            listener.onResult(true);
            return;
        }
        batteryListener = listener;
        requestIgnoreBatteryOptimizations(context);
    }

    // 从设置页返回后回应待决的检查
    public void onResume(Context context) {
        if (notificationsListener != null) {
            // The field is cleared before the call, so the listener may start a new check and have
            // it kept. A resume with nothing pending does nothing.
            OnResultListener listener = notificationsListener;
            notificationsListener = null;
            listener.onResult(areNotificationsEnabled(context));
        }
        if (batteryListener != null) {
            OnResultListener listener = batteryListener;
            batteryListener = null;
            listener.onResult(isIgnoringBatteryOptimizations(context));
        }
    }

    private static void start(Context context, Intent intent) {
        // The new-task flag lets a non-activity context, such as the application, start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
