/*
 * Reports whether any running service's class name equals the given fully qualified name. The
 * package is not compared, and Integer.MAX_VALUE asks for the whole list.
 */
package com.bellelin.amaplocation.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {

    // 判断本应用中该类名的服务是否正在运行
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
