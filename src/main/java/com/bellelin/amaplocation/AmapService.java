/*
 * Runs a foreground service that drives the AMap location client and passes each fix to
 * AmapLocation.mLocationListener. onStartCommand copies the intent extras into fields and hands
 * them to AmapLocation.setParam. Only when sInstance is null does it claim sInstance and call
 * startTask, which leads to startYephoneService: that method sets up the privacy flags, builds the
 * client and its options, shows the notification, and starts location. sInstance acts as a
 * run-once guard: stopLocation and onDestroy clear it together with the client, so the next start
 * builds a fresh client.
 */
package com.bellelin.amaplocation;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 高德地图位置更新服务
 */
public class AmapService extends Service {

    //设置刷新间隔
    private int interval = 1000;
    /**
     * Static, so the values outlive this instance; every start from startLocation overwrites them,
     * and a keep-alive restart without extras keeps them.
     */
    private static String latitude = "", longitude = "", extStr = "", headerExtStr = "", apiStr = "";
    /**
     * Read from the extra "isRepeatStr", which is false when absent, and forwarded to setParam
     * with the other static values.
     */
    private static Boolean isRepeat =false ;
    private static final String CHANNEL_ID = "20";
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private String title = "", contentText = "";

    /**
     * Created in onCreate, recreated in startTask if it is null, and shut down in onDestroy.
     */
    protected ScheduledThreadPoolExecutor executor;
    private int corePoolSize = 1;
    /**
     * Non-null from startYephoneService until stopLocation or onDestroy; the null checks on it
     * make either teardown run at most once.
     */
    public AMapLocationClient mLocationClient = null; // 声明AMapLocationClient类对象，一般为全局变量
    private AMapLocationClientOption locationOption = null; // 定位参数

    private NotificationManager notificationManager = null;
    /**
     * Per instance, so a new service instance creates the channel again; creating a channel that
     * already exists with the same id is harmless.
     */
    boolean isCreateChannel = false;
    TraceUpdater traceUpdater;


    /**
     * True from the first onStartCommand until stopLocation or onDestroy clears sInstance.
     */
    protected static boolean isReady() {
        return sInstance != null;
    }

    public static AmapService getInstance() {
        return sInstance;
    }

    /**
     * Set before startTask, so a failed client setup still leaves it set and later starts will not
     * retry.
     */
    private static AmapService sInstance;


    @Override
    public void onCreate() {
        super.onCreate();
        executor = new ScheduledThreadPoolExecutor(corePoolSize);
    }

    //获取通知
    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The channel id is the package name, not CHANNEL_ID.
            String channelId = getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//启用通知指示灯
                notificationChannel.setLightColor(Color.BLUE); //指示灯颜色
                notificationChannel.setShowBadge(true); //设置是否显示角标
                // Sound and vibration are off, so the persistent notification stays silent.
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        getAppName(getApplication().getBaseContext());
        // title and contentText come from the last start that had extras; a missing key gives
        // null, and they are "" only before such a start.
        builder.setTicker(title).setContentTitle(title).setContentText(contentText).setSubText(title).setContentInfo(contentText);



        // Builder.build() exists from API 16; older releases use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;

    }
    /**
     * Looks up the label through its resource id; if any step throws, for example when the label
     * has no resource id (labelRes 0), it prints the error and returns null.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopForeground(true) also removes the notification posted under id 2001.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.disableBackgroundLocation(true);
            AmapService.sInstance = null;
            mLocationClient = null;
            stopForeground(true);
        }
        if (this.executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; setting the field to
            // null lets startTask build a new executor.
            this.executor.shutdownNow();
            this.executor = null;
        }


        // Cleared even when no client existed, so a later start still goes through startTask.
        AmapService.sInstance = null;
    }
    /**
     * Tears down the client the same way onDestroy does but keeps the service and executor alive;
     * the next onStartCommand then builds a new client with the current interval.
     */
    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.disableBackgroundLocation(true);
            AmapService.sInstance = null;
            mLocationClient = null;
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to 1000 ms. It reaches the client only when startTask runs, which is only while
        // sInstance is null. A repeat start changes the field but not a running client.
        // MediaService's keep-alive restart has no extras: the values that startLocation gave stay.
        if (intent.getExtras() != null) {
            this.interval = intent.getIntExtra("interval", 1000);
            // A start with extras but no "latitude" key sets the field to null, replacing the old
            // value.
            this.latitude = intent.getStringExtra("latitude");
            this.longitude = intent.getStringExtra("longitude");


            this.extStr = intent.getStringExtra("extStr");
            this.headerExtStr = intent.getStringExtra("headerExtStr");
            this.apiStr = intent.getStringExtra("apiStr");
            this.isRepeat = intent.getBooleanExtra("isRepeatStr", false);

            this.title = intent.getStringExtra("title");
            this.contentText = intent.getStringExtra("contentText");

            // Parameters are forwarded on every start from startLocation, even when location is already running.
            AmapLocation.setParam(this.latitude,this.longitude, this.extStr, this.headerExtStr, this.apiStr,this.isRepeat);
        }
        // Example: on the first start sInstance is null, so the service claims it and starts
        // location; a second start while running only refreshes the fields and setParam.
        if (sInstance == null) {
            sInstance = this;
            startTask();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the extras are restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void startTask() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(corePoolSize);
        }
        startYephoneService();
    }
    /**
     * Uses the first entry of getRunningTasks; an empty list makes get(0) throw.
     */
    private String getRunningActivityName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String runningActivity = activityManager.getRunningTasks(Integer.MAX_VALUE).get(0).topActivity.getClassName();
        return runningActivity;
    }
    private void startYephoneService(){
        try {

            // The AMap SDK requires privacy consent to be recorded before an AMapLocationClient is
            // constructed, so these calls must come first.
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);

            mLocationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            //设置定位间隔,单位毫秒
            locationOption.setInterval(this.interval);
            //设置是否返回地址信息
            locationOption.setNeedAddress(true);
            // 设置是否使用缓存定位
            locationOption.setLocationCacheEnable(false);
            locationOption.setWifiActiveScan(true);

            // After startForegroundService, Android requires startForeground within a short time
            // limit, and this call satisfies that. Before O, the client shows the same
            // notification through its own background mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(2001, buildNotification());
            } else {
                mLocationClient.enableBackgroundLocation(2001, buildNotification());
            }

            // 高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setSensorEnable(true);
            // Applied after the mode and sensor settings so that the client receives the complete
            // option.
            mLocationClient.setLocationOption(locationOption);
            // 设置定位回调监听
            mLocationClient.setLocationListener(AmapLocation.mLocationListener);
            // 启动定位
            mLocationClient.startLocation();


        } catch (Exception e) {
            // Any failure is only printed; sInstance stays set, so no further start rebuilds the
            // client until stopLocation or onDestroy runs.
            e.printStackTrace();
        }
    }

}
