/*
 * Exposes location features to uni-app JavaScript as a module, with each method forwarding to a
 * helper. PermissionUtil handles runtime permission checks, and AppCheckerUtil handles
 * notification and battery-optimization settings. AMapLocationClient handles privacy consent, the
 * device ID and the API key, while the GaodeLocManager instance tied to mUniSDKInstance
 * configures, starts and stops location. Asynchronous checks reply through a UniJSCallback;
 * methods marked uiThread = false return their value to JavaScript directly. The activity resume
 * event and permission results are passed on to the AppCheckerUtil and PermissionUtil singletons.
 */
package com.velrotor.amaptrack.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GaodeLocModule extends UniModule {

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // super runs first; then the current context is passed to the AppCheckerUtil singleton,
        // the same object the notification and battery checks below use.
        AppCheckerUtil.getInstance().onResume(mUniSDKInstance.getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission request results are forwarded to the PermissionUtil singleton, the same
        // object that checkLocationPermission and checkAlwaysLocationPermission call.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //******************************************************  Permission  *********************************************

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // The check runs only when the instance context is an Activity; otherwise nothing is
        // requested and jsCallback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            //检测是否有定位权限
            PermissionUtil.getInstance().checkLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGuaranteed, String msg) {
                    if (jsCallback != null) {
                        // The reply is a JSON object holding result (whether the permission is
                        // granted) and msg from PermissionUtil; with a null jsCallback it is
                        // dropped.
                        JSONObject params = new JSONObject();
                        params.put("result", isGuaranteed);
                        params.put("msg", msg);
                        jsCallback.invoke(params);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void checkAlwaysLocationPermission(final UniJSCallback jsCallback) {
        // Same flow as checkLocationPermission, but for background location; a non-Activity
        // context again gets no reply.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            //检测是否有后台定位权限
            PermissionUtil.getInstance().checkAlwaysLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGuaranteed, String msg) {
                    if (jsCallback != null) {
                        JSONObject params = new JSONObject();
                        params.put("result", isGuaranteed);
                        params.put("msg", msg);
                        jsCallback.invoke(params);
                    }
                }
            });
        }
    }

    /**
     * Returns synchronously to JavaScript; when the context is not an Activity it gives false
     * without asking PermissionUtil.
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            //检测是否已授权后台定位权限
            return PermissionUtil.getInstance().grantedAlwaysLocation(activity);
        }
        return false;
    }

    //******************************************************  Privacy  *********************************************

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // Both privacy calls are static on AMapLocationClient and need no GaodeLocManager
        // instance.
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean agreement) {
        //若用户已同意隐私则传 true，用户未同意隐私则传 false
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), agreement);
    }

    //******************************************************  Device  *********************************************

    @UniJSMethod
    public void checkNotificationsEnabled(final UniJSCallback jsCallback) {
        //判断通知管理是否开启
        AppCheckerUtil.getInstance().checkNotificationsEnabled(mUniSDKInstance.getContext(), new AppCheckerUtil.OnResultListener() {
            // The callback receives a bare boolean rather than a JSON object, unlike the
            // permission checks above.
            @Override
            public void onResult(boolean isEnabled) {
                if (jsCallback != null) {
                    jsCallback.invoke(isEnabled);
                }
            }
        });
    }

    @UniJSMethod
    public void checkIgnoringBatteryOptimizations(final UniJSCallback jsCallback) {
        //判断当前app进程是否在电池优化白名单中
        AppCheckerUtil.getInstance().checkIgnoringBatteryOptimizations(mUniSDKInstance.getContext(), new AppCheckerUtil.OnResultListener() {
            @Override
            public void onResult(boolean isIgnoring) {
                if (jsCallback != null) {
                   jsCallback.invoke(isIgnoring);
                }
            }
        });
    }

    /**
     * Synchronous counterpart of checkNotificationsEnabled, calling a static AppCheckerUtil method
     * instead of the singleton.
     */
    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        //判断通知管理是否开启
        return AppCheckerUtil.areNotificationsEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openSetting() {
        //打开应用设置页面
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Battery optimization exists only from Android 6, so older versions return true without
        // checking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //判断当前app进程是否在电池优化白名单中
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        }
        return true;
    }

    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        //判断高版本才有此属性，低版本默认忽略电池优化
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //将当前app进程加入电池优化白名单中
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    //******************************************************  Location  *********************************************

    @UniJSMethod
    public void unInitLocation(){
        //销毁定位句柄
        GaodeLocManager.unInitLocation();
    }

    @UniJSMethod
    public void setLocationListener(UniJSCallback jsCallback) {
        // The manager is fetched per call through getInstance with this module's instance, so
        // listener, options and start/stop all act on the manager it returns.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }

    @UniJSMethod
    public void setLocationCallback(UniJSCallback jsCallback) {
        // Alias of setLocationListener: both register jsCallback as the location listener on the
        // same manager.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }

    @UniJSMethod
    public void setLocationOption(JSONObject params) {
        // Options are passed through unchanged as the JSON object received from JavaScript.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationOption(params);
    }

    @UniJSMethod
    public void startLocation() {
        //启动定位
        GaodeLocManager.getInstance(mUniSDKInstance).startLocation();
    }

    @UniJSMethod
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).stopLocation();
    }

    /**
     * isLocationRunning and isStarted are two separate manager queries; both return synchronously.
     */
    @UniJSMethod(uiThread = false)
    public boolean isLocationRunning() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isLocationRunning();
    }

    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isStarted();
    }

    /**
     * The module context is passed along with params, since background location needs a Context,
     * unlike the other manager calls here.
     */
    @UniJSMethod
    public void enableBackgroundLocation(JSONObject params) {
        //开启后台定位
        GaodeLocManager.getInstance(mUniSDKInstance).enableBackgroundLocation(mUniSDKInstance.getContext(), params);
    }

    /**
     * removeNotifier is passed straight through to the manager.
     */
    @UniJSMethod
    public void disableBackgroundLocation(boolean removeNotifier) {
        //关闭后台定位
        GaodeLocManager.getInstance(mUniSDKInstance).disableBackgroundLocation(removeNotifier);
    }

    /**
     * Static AMapLocationClient call, returned synchronously without going through
     * GaodeLocManager.
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceId(){
        //设备 ID
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    /**
     * The version comes from the manager instance, not from a static AMapLocationClient call like
     * getDeviceId.
     */
    @UniJSMethod(uiThread = false)
    public String getVersion(){
        //定位 SDK 版本
        return GaodeLocManager.getInstance(mUniSDKInstance).getVersion();
    }

    @UniJSMethod
    public void setApiKey(String key){
        //设置高德开发 key
        AMapLocationClient.setApiKey(key);
    }
}
