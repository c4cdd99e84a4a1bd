/*
 * Wraps one AMap location client for the uni-app module behind a process-wide instance tied to a
 * single UniSDKInstance. Options gather in one option object and the JS callback in a field. Both
 * reach the client when client() first makes it, and later option changes are pushed to it
 * directly. Each fix becomes a JSON object handed to the kept-alive JS callback. Asking for the
 * instance with a different SDK instance destroys the old client, so options and callback must
 * then be set again.
 */
package com.velrotor.amaptrack.loc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The AMap client behind GaodeLocModule, bound to one SDK instance. The client is made when first
 * needed, since the SDK refuses to make one before privacy consent; options and the listener given
 * before that reach it once it is made.
 */
public class GaodeLocManager {

    /**
     * Id of the foreground notification handed to the client in enableBackgroundLocation.
     */
    private static final int NOTIFICATION_ID = 2001;
    private static final String CHANNEL_ID = "GaodeBackgroundLocation";
    private static GaodeLocManager instance;

    private final UniSDKInstance sdkInstance;
    /**
     * Lives as long as this manager, so options set before the client exists are not lost.
     */
    private final AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private AMapLocationClient locationClient;
    private UniJSCallback jsCallback;
    /**
     * Set by this class on start and stop, unlike isStarted, which asks the client itself.
     */
    private boolean locationRunning = false;

    private final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // With no JS callback set, fixes are dropped rather than queued.
            if (jsCallback == null || aMapLocation == null) {
                return;
            }
            JSONObject data = new JSONObject();
            data.put("errorCode", aMapLocation.getErrorCode());
            data.put("errorInfo", aMapLocation.getErrorInfo());
            // Error code 0 is a good fix. Any other code sends only errorCode and errorInfo, so
            // the JS side must check errorCode before reading coordinates.
            if (aMapLocation.getErrorCode() == 0) {
                data.put("latitude", aMapLocation.getLatitude());
                data.put("longitude", aMapLocation.getLongitude());
                data.put("accuracy", aMapLocation.getAccuracy());
                data.put("locationType", aMapLocation.getLocationType());
                data.put("address", aMapLocation.getAddress());
                data.put("country", aMapLocation.getCountry());
                data.put("province", aMapLocation.getProvince());
                data.put("city", aMapLocation.getCity());
                data.put("district", aMapLocation.getDistrict());
                data.put("street", aMapLocation.getStreet());
                data.put("streetNum", aMapLocation.getStreetNum());
                data.put("cityCode", aMapLocation.getCityCode());
                data.put("adCode", aMapLocation.getAdCode());
                data.put("aoiName", aMapLocation.getAoiName());
                data.put("floor", aMapLocation.getFloor());
                data.put("speed", aMapLocation.getSpeed());
                data.put("bearing", aMapLocation.getBearing());
            }
            // invokeAndKeepAlive lets the same callback be called again for every later fix.
            jsCallback.invokeAndKeepAlive(data);
        }
    };

    private GaodeLocManager(UniSDKInstance sdkInstance) {
        this.sdkInstance = sdkInstance;
    }

    /**
     * Synchronized, so concurrent callers share one manager. A different SDK instance destroys the
     * old client first; passing the same one returns the existing manager untouched.
     */
    public static synchronized GaodeLocManager getInstance(UniSDKInstance sdkInstance) {
        if (instance != null && instance.sdkInstance != sdkInstance) {
            unInitLocation();
        }
        if (instance == null) {
            instance = new GaodeLocManager(sdkInstance);
        }
        return instance;
    }

    //销毁定位句柄，下次 getInstance 重新创建
    public static synchronized void unInitLocation() {
        // The client's onDestroy runs only if a client was made. Clearing instance also drops the
        // gathered options and the callback.
        if (instance != null && instance.locationClient != null) {
            instance.locationClient.onDestroy();
        }
        instance = null;
    }

    // The client, made on first use; null while the SDK refuses it (no privacy consent yet).
    private AMapLocationClient client() {
        if (locationClient == null) {
            // A failed construction is printed and leaves the field null, so the next call tries
            // again. Options and listener are set before the client is returned to anyone.
            try {
                locationClient = new AMapLocationClient(sdkInstance.getContext().getApplicationContext());
                locationClient.setLocationOption(locationOption);
                locationClient.setLocationListener(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return locationClient;
    }

    public void setLocationOption(JSONObject params) {
        // Only keys present in params change the option. For example, {"interval":2000} alters the
        // interval and keeps every other setting.
        if (params.containsKey("interval")) {
            locationOption.setInterval(params.getLongValue("interval"));
        }
        if (params.containsKey("needAddress")) {
            locationOption.setNeedAddress(params.getBooleanValue("needAddress"));
        }
        if (params.containsKey("locationCacheEnable")) {
            locationOption.setLocationCacheEnable(params.getBooleanValue("locationCacheEnable"));
        }
        if (params.containsKey("wifiActiveScan")) {
            locationOption.setWifiActiveScan(params.getBooleanValue("wifiActiveScan"));
        }
        if (params.containsKey("sensorEnable")) {
            locationOption.setSensorEnable(params.getBooleanValue("sensorEnable"));
        }
        if (params.containsKey("locationMode")) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException
            // otherwise. Keys applied above stay applied, and the push to the client below is
            // skipped.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.valueOf(params.getString("locationMode")));
        }
        // A client made later takes the options when it is made.
        if (locationClient != null) {
            locationClient.setLocationOption(locationOption);
        }
    }

    public void setLocationListener(UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    public void startLocation() {
        // client() may make the client here. When it cannot, nothing starts and locationRunning
        // keeps its value.
        if (client() != null) {
            locationClient.startLocation();
            locationRunning = true;
        }
    }

    public void stopLocation() {
        if (client() != null) {
            // The flag is cleared even when no client could be made.
            locationClient.stopLocation();
        }
        locationRunning = false;
    }

    public boolean isStarted() {
        // Does not make a client, so it is false before the first start.
        return locationClient != null && locationClient.isStarted();
    }

    public boolean isLocationRunning() {
        return locationRunning;
    }

    //开启后台定位，通知标题与内容取自 title、contentText
    public void enableBackgroundLocation(Context context, JSONObject params) {
        // Without a client, no channel or notification is made.
        if (client() == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8 on, and making the same id again keeps a single
            // channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context.getApplicationContext(), CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }
        // Missing title or contentText keys give null text, and the small icon is the app's own
        // icon.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(params.getString("title"))
                .setContentText(params.getString("contentText"))
                .setWhen(System.currentTimeMillis());
        locationClient.enableBackgroundLocation(NOTIFICATION_ID, builder.build());
    }

    public void disableBackgroundLocation(boolean removeNotifier) {
        if (client() != null) {
            locationClient.disableBackgroundLocation(removeNotifier);
        }
    }

    public String getVersion() {
        // Gives an empty string when no client can be made, so callers never get null.
        return client() != null ? locationClient.getVersion() : "";
    }
}
