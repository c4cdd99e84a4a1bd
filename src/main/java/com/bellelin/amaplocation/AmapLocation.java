/*
 * Exposes a uni-app module that starts and stops a background location service and records each
 * fix. startLocation and initLocation open a SQLite file under the app's external data folder, and
 * startLocation launches AmapService in the foreground with the settings the front end passed in.
 * The static mLocationListener receives each fix, posts it to the configured api, inserts a row
 * into the alocation table and fires a global event to the page. It reaches the live module and
 * its database through the static self reference. Further methods watch GPS satellite counts and
 * let the page run SQL against the same file.
 */
package com.bellelin.amaplocation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.bellelin.amaplocation.util.AlocationBean;
import com.bellelin.amaplocation.util.DBHelper;
import com.bellelin.amaplocation.util.PostUrl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All JS-callable methods run on the instance that uni-app created. The static listener and
 * setParam work through the class's static state plus whatever instance self last pointed to.
 */
public class AmapLocation extends UniModule {

    /**
     * Set by every constructor call, so it always refers to the newest instance. The static
     * listener reads db and mUniSDKInstance through it.
     */
    private static AmapLocation self;
    private PackageManager packageManager = null;


    /**
     * Records this instance in self so code outside the instance, such as mLocationListener, can
     * reach its database and SDK instance.
     */
    public AmapLocation() {
        self = this;
    }

    // 使用 UniJSMethod 注解，将方法暴露给前端使用
    @UniJSMethod(uiThread = true)
    public void startLocation(JSONObject params, UniJSCallback callback) {
        // 可以在此方法中获取前端传递的参数
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文
        // Settings from the front end. params.get on a missing key returns null, and null+""
        // yields the text "null", not "". So an absent title, contentText or api still counts as
        // non-empty in the checks below and in the listener.
        Integer interval = params.getInteger("interval");
        String title = params.get("title")+"";
        String contentText = params.get("contentText")+"";
        String api = params.get("api")+"";
        String ext = params.get("ext")+"";
        String headerExt = params.get("headerExt")+"";
        Boolean isRepeat = params.getBoolean("isRepeat");

        // The shared static fields are set before the intent is built, so the extras and the
        // listener both see the same api, extra bodies and dedup flag. The latitude and longitude
        // extras carry the last fix, or "" after stopLocation.
        self.headerExtStr = headerExt;
        self.extStr = ext;
        self.apiStr = api;
        self.isRepeat = isRepeat;
        try {
            // Wraps the activity so the service can be started and later stopped with an intent
            // that targets the same class.
            ContextWrapper base = new ContextWrapper(activity);
            Intent intent = new Intent(base, AmapService.class);
            intent.putExtra("interval",interval);
            intent.putExtra("title",title);
            intent.putExtra("contentText",contentText);
            intent.putExtra("latitude",self.latitude);
            intent.putExtra("longitude",self.longitude);
            intent.putExtra("extStr",self.extStr);
            intent.putExtra("headerExtStr",self.headerExtStr);
            intent.putExtra("apiStr",self.apiStr);
            intent.putExtra("isRepeatStr",self.isRepeat);

            // The notification is built only when both title and contentText are non-empty
            // strings. A missing key becomes "null" and therefore still passes this check.
            if(!"".equals(title) && !"".equals(contentText)){
                buildNotificationInfo(title,contentText);
            }
            // From Android O on, a background app must start the service with
            // startForegroundService. The service is then expected to call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base.startForegroundService(intent);
            } else {
                base.startService(intent);
            }
            // Stops any running MediaService before the database is reopened and MediaService is
            // started again at the end. Calling startLocation twice therefore restarts it rather
            // than running two.
            MediaService mService = MediaService.getInstance();
            if(mService!=null) {
                mService.stop();
            }
            // Closes the previous connection first, so a repeated start does not leave a second
            // open handle. Then a fresh helper and a fresh writable db replace it.
            if (db != null) {
                db.close();
            }
            // The listener inserts fixes only while db is non-null, so rows are stored only once
            // this line or initLocation has opened the file.
            dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
            db = dbHelper.getWritableDatabase();
            MediaService.start(activity);


            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "true");
                ret.put("message", "已开启定位服务");

                // 传递给前端
                callback.invoke(ret);
                // Fires onQueryRealTimeLoc once with a fixed longitude value. Real fixes arrive
                // through onQueryRealTimeLocForAmap from the listener instead.
                Map<String, Object> data = new HashMap<>();
                data.put("longitude",223222222);
                mUniSDKInstance.fireGlobalEventCallback("onQueryRealTimeLoc", data);

            }
        } catch (Exception ex) {
            // Any exception from starting the service or opening the database lands here. The page
            // receives success "false" and the trace goes to the log.
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "false");
                ret.put("message", "已开启定位服务");

                // 传递给前端
                callback.invoke(ret);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Runs three permission steps on the current activity in order: a single permission check, the
     * battery-optimization request, then background location. It always returns success, because
     * the actual grant arrives later through onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject requestPermission() {
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文
        JSONObject ret = new JSONObject();
        PermissionUtil.checkOnePermissions(activity);
        PermissionUtil.requestBatteryOptimization(activity.getApplication(), activity);
        PermissionUtil.requestBackgroundLocationPermission(activity);
        ret.put("success", "true");
        ret.put("message", "成功");
        return ret;
    }

    /**
     * Posts notification id 1 on channel "whatever" with the app icon. Tapping it opens the app's
     * launch activity.
     */
    private void buildNotificationInfo(String title,String contentText){
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文

        Context context = activity.getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "whatever");
        NotificationManager notification_manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_IMMUTABLE is needed because newer Android versions reject PendingIntents that do
        // not state their mutability. FLAG_UPDATE_CURRENT refreshes the extras of an existing one
        // with request code 0.
        Intent nfIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        PendingIntent i = PendingIntent.getActivity(activity, 0,
                nfIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSmallIcon(getAppIcon(context.getApplicationContext()))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentIntent(i)
                    .setContentText(contentText);
        } else {
            builder.setSmallIcon(getAppIcon(context.getApplicationContext()))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentIntent(i)
                    .setContentText(contentText);
        }

        // On O and later a notification posted to a channel that does not exist is not shown, so
        // the channel is created before notify. Creating it again with the same id does nothing
        // harmful.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("whatever", "channelname", NotificationManager.IMPORTANCE_HIGH);
            notification_manager.createNotificationChannel(channel);
        }

        //Now display the notification
        notification_manager.notify(1, builder.build());

    }


    /**
     * Returns the app's own icon resource id for the small notification icon. It falls back to 0
     * if the package info cannot be found.
     */
    public static int getAppIcon(Context context) {
        int mAppIcon = 0;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mAppIcon;
    }


    // 使用 UniJSMethod 注解，将方法暴露给前端使用
    @UniJSMethod(uiThread = true)
    public void initLocation(JSONObject params, UniJSCallback callback) {
        // Opens the writable database without starting any service. This lets fixes delivered by
        // an already running service be stored and forwarded to this page.
        try {
            System.out.println(mUniSDKInstance.getInstanceId());
            dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
            // Points the shared instance's SDK handle at this call's instance. The listener's
            // onQueryRealTimeLocForAmap events then reach the page that called initLocation.
            self.mUniSDKInstance = mUniSDKInstance;
            final String path = mUniSDKInstance.getContext().getDatabasePath("aMaplocation.db").getPath();
            System.out.println("------------------------------------------"+path);
            db = dbHelper.getWritableDatabase();

            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "true");
                ret.put("message", "已开启定位服务");
                // 传递给前端
                callback.invoke(ret);
            }
        } catch (Exception ex) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "false");
                ret.put("message", "已开启定位服务");
                // 传递给前端
                callback.invoke(ret);
            }
            ex.printStackTrace();
        }
    }


    /**
     * Reports the name the current helper was built with, which is the full file path passed to
     * DBHelper. If no open or init method has run yet, it reports failure with an empty path.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getDatabasePath() {
        JSONObject ret = new JSONObject();
        if (dbHelper != null) {
            final String path = dbHelper.getDatabaseName();
            ret.put("pathDatabase", path);
            ret.put("success", "true");
            ret.put("message", "成功");
        } else {
            ret.put("pathDatabase", "");
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }

    /**
     * Hands the current activity to PermissionUtil to open the auto-start settings screen. It
     * always reports success.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startToAutoStartSetting() {
        JSONObject ret = new JSONObject();
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文
        PermissionUtil.startToAutoStartSetting(activity);
        ret.put("success", "true");
        ret.put("message", "成功");
        return ret;
    }

    /**
     * latitude and longitude hold the last reported fix as text, and "" means no fix yet. They
     * drive both the dedup check and the distance calculation in the listener.
     */
    private static String latitude = "";
    private static String longitude = "";
    private static String extStr = "";
    private static String headerExtStr = "";
    private static String apiStr = "";
    /**
     * When true, the listener drops a fix whose latitude and longitude strings equal the last
     * reported ones.
     */
    private static Boolean isRepeat = false;
    /**
     * Static so that code without a module instance can register it. For each successful fix it
     * computes the distance from the previous fix, then posts, stores and emits the same data.
     */
    public static AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            try {
                if (aMapLocation != null) {
                    // Error code 0 marks a valid fix. Fixes with any other code are silently
                    // ignored, with no event and no row.
                    if (aMapLocation.getErrorCode() == 0) {
                        // 去重模式下，纬度和经度都未变化时不上报
                        if(self.isRepeat){
                            if (latitude.equals(String.valueOf(aMapLocation.getLatitude())) && longitude.equals(String.valueOf(aMapLocation.getLongitude()))){
                                return;
                            }
                        }

                        // The distance stays 0 for the first fix after startup or after
                        // stopLocation, because latitude and longitude are "" then. Otherwise it
                        // is the straight-line distance from the previous reported fix to this
                        // one.
                        Float distance = 0f;
                        if(!"".equals(latitude) && !"".equals(longitude)){
                            distance = CoordinateConverter.calculateLineDistance(new DPoint(Double.valueOf(latitude), Double.valueOf(longitude)), new DPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                        }

                        // Updated only after the distance is computed, so the distance always
                        // measures from the previous reported fix. A fix skipped by dedup leaves
                        // these unchanged.
                        latitude = String.valueOf(aMapLocation.getLatitude());
                        longitude = String.valueOf(aMapLocation.getLongitude());

                        // The fix's own timestamp, not the receive time, is formatted as
                        // createTime. The same string goes into both the event map and the
                        // database row.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(aMapLocation.getTime());

                        // This map is both the HTTP body passed to PostUrl and the payload of the
                        // page event.
                        Map<String, Object> data = new HashMap<>();

                        data.put("latitude",aMapLocation.getLatitude());// 获取纬度
                        data.put("longitude",aMapLocation.getLongitude());// 获取经度
                        data.put("accuracy",aMapLocation.getAccuracy());// 获取精度信息
                        data.put("locationType",aMapLocation.getLocationType());// 获取定位类型
                        data.put("address",aMapLocation.getAddress()); // 获取地址信息
                        data.put("country",aMapLocation.getCountry()); // 获取国家信息
                        data.put("province",aMapLocation.getProvince()); // 获取省信息
                        data.put("city",aMapLocation.getCity()); // 获取城市信息
                        data.put("district",aMapLocation.getDistrict()); // 获取城区信息
                        data.put("street",aMapLocation.getStreet()); // 获取街道信息
                        data.put("streetNum",aMapLocation.getStreetNum()); // 获取街道门牌号信息
                        data.put("cityCode",aMapLocation.getCityCode()); // 获取城市编码
                        data.put("adCode",aMapLocation.getAdCode()); // 获取地区编码
                        data.put("aoiName",aMapLocation.getAoiName()); // 获取当前定位点的AOI信息
                        data.put("floor",aMapLocation.getFloor()); // 获取当前室内定位的楼层
                        data.put("speed",aMapLocation.getSpeed()); // 获取速度
                        data.put("bearing",aMapLocation.getBearing()); // 获取方向角
                        data.put("createTime",df.format(date)); // 定位时间

                        data.put("distance",distance);

                        // These column names must match the alocation table, since insert fails
                        // for unknown columns. Accuracy, speed, bearing and distance are stored as
                        // numbers.
                        ContentValues values = new ContentValues();
                        values.put("latitude",aMapLocation.getLatitude());
                        values.put("longitude",aMapLocation.getLongitude());
                        values.put("createTime",df.format(date));
                        values.put("locationType",aMapLocation.getLocationType());
                        values.put("address",aMapLocation.getAddress());
                        values.put("country",aMapLocation.getCountry());
                        values.put("province",aMapLocation.getProvince());
                        values.put("city",aMapLocation.getCity());
                        values.put("district",aMapLocation.getDistrict());
                        values.put("street",aMapLocation.getStreet());
                        values.put("streetNum",aMapLocation.getStreetNum());
                        values.put("cityCode",aMapLocation.getCityCode());
                        values.put("adCode",aMapLocation.getAdCode());
                        values.put("aoiName",aMapLocation.getAoiName());
                        values.put("floor",aMapLocation.getFloor());
                        values.put("accuracy",aMapLocation.getAccuracy());
                        values.put("speed",aMapLocation.getSpeed());
                        values.put("bearing",aMapLocation.getBearing());
                        values.put("distance",distance);


                        // Posting happens only when apiStr is non-empty. An api key missing from
                        // startLocation's params leaves the text "null" here.
                        if(!"".equals(self.apiStr)){
                            PostUrl.postRequest(self.apiStr,data,self.extStr,self.headerExtStr);
                        }

                        // The row is written only while a module has opened db. Exceptions from
                        // insert are caught by the outer catch.
                        if(self!=null){
                                if(self.db!=null)
                                    self.db.insert("alocation", null, values);
                        }

                        // The event goes only to the SDK instance that self holds, which is the
                        // one set by the latest initLocation or construction.
                        if(self!=null){
                            if(self.mUniSDKInstance!=null) {
                                self.mUniSDKInstance.fireGlobalEventCallback("onQueryRealTimeLocForAmap", data);
                            }
                        }

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Shared by the listener's inserts and by startLocation and stopLocation, which close this
     * handle before reopening or stopping.
     */
    public DBHelper dbHelper;
    public SQLiteDatabase db;

    // 监听权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a denied background-location request is handled. It shows a dialog whose button
        // opens this app's system details screen so the user can grant location all the time.
        // Other request codes, and grants, do nothing beyond the log.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Log.e("requestCode:" + requestCode, "permissions:" + requestCode);
        Log.e("permissions:" + permissions, "permissions:" + permissions);
        Log.e("grantResults:" + grantResults, "permissions:" + grantResults);
        if (requestCode == PermissionUtil.REQUEST_BACKGROUND_LOCATION && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                final String packageName = activity.getApplication().getPackageName();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("需要提供后台位置权限，请在应用权限管理中的将定位（位置信息）选择（始终允许）！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                Uri uri = Uri.parse("package:" + packageName);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }
    }

    /**
     * Overwrites the shared listener state in one call: the last fix used for dedup and distance,
     * the post target with its extra bodies, and the dedup flag.
     */
    public static void setParam(String latitude, String longitude, String extStr, String headerExtStr, String apiStr, Boolean isRepeat) {
        AmapLocation.isRepeat = isRepeat;
        AmapLocation.headerExtStr = headerExtStr;
        AmapLocation.extStr = extStr;
        AmapLocation.apiStr = apiStr;
        AmapLocation.latitude = latitude;
        AmapLocation.longitude = longitude;
    }


    /**
     * Kept across calls so stopGpsStatus can unregister the same listener that gpsStatus added.
     */
    private LocationManager locationManager;
    private GpsStatus.Listener statusListener;
    /**
     * Starts emitting onGps events with a 0–5 level while fine location is granted. Without the
     * permission it does nothing and never invokes the callback.
     */
    @UniJSMethod(uiThread = true)
    public void gpsStatus(JSONObject params, UniJSCallback callback) {
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文

        // 获取定位管理器
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        boolean permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (permission) {
            // 注册状态监听器
            if (statusListener != null) {
                locationManager.removeGpsStatusListener(statusListener);
            }
            statusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        try {
                            // Counts only satellites used in the fix. The loop stops once the
                            // iterator is empty or index passes maxSatellites, so it reads at most
                            // maxSatellites+1 entries.
                            GpsStatus status = locationManager.getGpsStatus(null);
                            int maxSatellites = status.getMaxSatellites();
                            Iterator<GpsSatellite> iters = status.getSatellites().iterator();
                            int count = 0;
                            int index = 0;
                            while (iters.hasNext() && index <= maxSatellites) {
                                GpsSatellite gpsSatellite = iters.next();
                                if (gpsSatellite.usedInFix()) {
                                    count++;
                                }
                                index++;
                            }
                            Map<String, Object> data = new HashMap<>();
                            // Maps the used-satellite count to a level: 10 or more gives 5, 7–9
                            // gives 4, 3–6 gives 3, 2 gives 2, 1 gives 1 and 0 gives 0. For
                            // example, 8 satellites in the fix lands in the 7–9 branch and sends
                            // gps 4.
                            if (count >= 10) {
                                // 全格
                                System.out.println("================gps:5");
                                data.put("gps",5);
                            } else if (count < 10 && count >= 7) {
                                // 强
                                System.out.println("================gps:4");
                                data.put("gps",4);
                            } else if (count < 7 && count >= 3) {
                                // 中
                                System.out.println("================gps:3");
                                data.put("gps",3);
                            } else if (count < 3 && count >= 2) {
                                // 弱
                                System.out.println("================gps:2");
                                data.put("gps",2);
                            } else if (count < 2 && count >=1) {
                                // 差
                                System.out.println("================gps:1");
                                data.put("gps",1);
                            } else if (count == 0) {
                                // 无
                                System.out.println("================gps:0");
                                data.put("gps",0);
                            }
                            // Sent through self's SDK instance, which is the same target as the
                            // location events.
                            self.mUniSDKInstance.fireGlobalEventCallback("onGps", data);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            locationManager.addGpsStatusListener(statusListener);
        }
    }


    /**
     * Unregisters the satellite listener only while fine location is still granted, then clears
     * locationManager so a second call skips the removal. It always reports success.
     */
    @UniJSMethod(uiThread = true)
    public void stopGpsStatus(JSONObject params, UniJSCallback callback) {
        //获取上下文 正在运行的应用
        Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文
        if (locationManager != null) {
            boolean permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permission) {
                locationManager.removeGpsStatusListener(statusListener);
                locationManager = null;
            }
        }
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("success", "true");
            ret.put("message", "关闭成功");
            callback.invoke(ret);
        }

    }

    // 使用 UniJSMethod 注解，将方法暴露给前端使用
    @UniJSMethod(uiThread = true)
    public void stopLocation(JSONObject params, UniJSCallback callback) {


        // Tears down in order: clears the last fix, cancels every notification of this app, stops
        // MediaService, stops location updates in AmapService, closes the database, then stops the
        // service itself.
        try {
            //获取上下文 正在运行的应用
            Activity activity = (Activity) mUniSDKInstance.getContext(); //应用上下文

            ContextWrapper base = new ContextWrapper(activity);

            MediaService mService = MediaService.getInstance();

            // Resetting to "" means the next session's first fix has distance 0 and is never
            // deduped against a fix from this session.
            self.latitude = "";
            self.longitude = "";
            NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            if (mService != null) {
                mService.stop();
            }
            AmapService aService = AmapService.getInstance();
            if (aService != null) {
                aService.stopLocation();
            }

            // Closes the connection that the listener writes to. startLocation or initLocation
            // must reopen it before rows are stored again.
            if (db != null) {
                db.close();
            }

            Intent intent = new Intent(base, AmapService.class);
            base.stopService(intent);

            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "true");
                ret.put("message", "关闭定位服务成功");
                callback.invoke(ret);
            }
        } catch (Exception ex) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("success", "false");
                ret.put("message", "关闭定位服务失败");
                callback.invoke(ret);
            }
            ex.printStackTrace();
        }
    }


    /**
     * Builds a new helper for the shared file and keeps its readable handle for querySql and
     * selectSql. dbHelper is replaced, so getDatabasePath reports this helper afterwards.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject openReadableDatabase(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        try {
            dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
            readableDb = dbHelper.getReadableDatabase();

            ret.put("success", "true");
            ret.put("message", "成功");
        } catch (Exception ex) {
            ret.put("exception", ex.toString());
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }
    public SQLiteDatabase readableDb;

    /**
     * Opens the writable handle used by executeSql. This handle is separate from db, the one the
     * listener inserts through.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject openWritableDatabase(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        try {
            dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
            writableDb = dbHelper.getWritableDatabase();

            ret.put("success", "true");
            ret.put("message", "成功");
        } catch (Exception ex) {
            ret.put("exception", ex.toString());
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }
    public SQLiteDatabase writableDb;




    /**
     * Closes the readable handle if one exists. The field keeps its reference, so querySql and
     * selectSql skip their lazy reopen afterwards.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject closeReadableDatabase(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        try {
            if (readableDb != null) {
                readableDb.close();
            }
            ret.put("success", "true");
            ret.put("message", "成功");
        } catch (Exception ex) {
            ret.put("exception", ex.toString());
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }


    /**
     * Closes the writable handle if one exists. The field keeps its reference, so executeSql does
     * not reopen it.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject closeWritableDatabase(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        try {
            if (writableDb != null) {
                writableDb.close();
            }
            ret.put("success", "true");
            ret.put("message", "成功");
        } catch (Exception ex) {
            ret.put("exception", ex.toString());
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }

    /**
     * Runs the page's statement as-is on the writable handle and returns no rows. Any SQL error
     * comes back as success "false" with the exception text.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject executeSql(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        try {
            String sql = params.getString("sql");

            // Opens the writable handle lazily, so executeSql works without a prior
            // openWritableDatabase.
            if(writableDb==null){
                dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
                writableDb = dbHelper.getWritableDatabase();
            }
            writableDb.execSQL(sql);

            ret.put("success", "true");
            ret.put("message", "成功");
        } catch (Exception ex) {
            ret.put("exception", ex.toString());
            ret.put("success", "false");
            ret.put("message", "失败");
        }
        return ret;
    }


    /**
     * Returns alocation rows as beans. The page's where text is appended after "1=1 and ".
     */
    @UniJSMethod(uiThread = true)
    public void querySql(JSONObject params, UniJSCallback callback) {


        JSONObject ret = new JSONObject();
        try{
            String where = params.getString("where");
            String query="select * from alocation where 1=1 ";

            // A missing where key, an empty string or the text "null" all give the unfiltered
            // query. For example, where "id>3" produces "select * from alocation where 1=1  and
            // id>3".
            if(where == null||where.isEmpty()||"null".equals(where)||"".equals(where)){
                query="select * from alocation where 1=1 ";
            }else{
                query="select * from alocation where 1=1 "+" and "+ where;
            }

            if(readableDb==null){
                dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
                readableDb = dbHelper.getReadableDatabase();
            }

            // Columns are read by position, so the beans are correct only if select * returns them
            // in this order: latitude, longitude, createTime and on to distance, with id at index
            // 18 and distance at index 19.
            Cursor cursor=readableDb.rawQuery(query,null);
            ArrayList<AlocationBean> list=new ArrayList<AlocationBean>();
            if(cursor.getCount()==0){}
            else {
                while(cursor.moveToNext()){
                    AlocationBean bean=new AlocationBean();
                    bean.setLatitude(cursor.getString(0));
                    bean.setLocation(cursor.getString(1));
                    bean.setCreateTime(cursor.getString(2));
                    bean.setLocationType(cursor.getString(3));
                    bean.setAddress(cursor.getString(4));
                    bean.setCountry(cursor.getString(5));
                    bean.setProvince(cursor.getString(6));
                    bean.setCity(cursor.getString(7));
                    bean.setDistrict(cursor.getString(8));
                    bean.setStreet(cursor.getString(9));
                    bean.setStreetNum(cursor.getString(10));
                    bean.setCityCode(cursor.getString(11));
                    bean.setAdCode(cursor.getString(12));
                    bean.setAoiName(cursor.getString(13));
                    bean.setFloor(cursor.getString(14));
                    bean.setAccuracy(cursor.getInt(15));
                    bean.setSpeed(cursor.getString(16));
                    bean.setBearing(cursor.getString(17));
                    bean.setId(cursor.getString(18));
                    bean.setDistance(cursor.getString(19));
                    list.add(bean);
                }
            }
            // The callback runs only after the cursor is closed. With no callback, the rows are
            // read and then discarded.
            cursor.close();
            if (callback != null) {
                ret.put("data", list);
                ret.put("success", "true");
                ret.put("message", "成功");
                callback.invoke(ret);
            }
        }catch (Exception ex) {
            if (callback != null) {

                ret.put("exception", ex.toString());
                ret.put("success", "false");
                ret.put("message", "失败");
                callback.invoke(ret);
            }
        }
    }


    /**
     * Runs any query the page passes and returns each row as a column-name map. The result does
     * not depend on the alocation column order.
     */
    @UniJSMethod(uiThread = true)
    public void selectSql(JSONObject params, UniJSCallback callback) {

        JSONObject ret = new JSONObject();
        String sql = params.getString("sql");

        // The readable handle is opened lazily here, outside the try block, so a failure to open
        // it is not reported through the callback.
        if(readableDb==null){
            dbHelper = new DBHelper(mUniSDKInstance.getContext(), "/sdcard/Android/data/" + mUniSDKInstance.getContext().getPackageName() + "/aMaplocation.db", null, 1);
            readableDb = dbHelper.getReadableDatabase();
        }


        // A malformed query is reported right away and the method returns, so the reading loop
        // below always gets a cursor.
        Cursor cursor = null;
        try{
            cursor= readableDb.rawQuery(sql,null);
        }catch (Exception ex){
            if (callback != null) {
                ret.put("exception", ex.toString());
                ret.put("success", "false");
                ret.put("message", "失败");
                callback.invoke(ret);
            }
            return;
        }
        ArrayList<Map> list=new ArrayList<>();
        Map<String,Object> map = new HashMap<>();
        try{
            // moveToFirst returns false for an empty result, which leaves data as an empty list.
            // Each row gets a fresh map, so rows do not share entries.
            if (cursor.moveToFirst()) {
                String[] colName = cursor.getColumnNames();
                do {
                    map = new HashMap<>();
                    for (int i = 0; i < colName.length;i++){
                        int type = cursor.getType(i);
                        switch (type) {
                            // SQL NULL is sent as an empty string rather than null.
                            case Cursor.FIELD_TYPE_NULL:
                                map.put(colName[i], "");
                                break;
                            // 整数与浮点数都按 double 读取
                            case Cursor.FIELD_TYPE_INTEGER:
                            case Cursor.FIELD_TYPE_FLOAT:
                                // Both integers and floats come back as doubles, so an integer 5
                                // reaches the page as 5.0. Passing through String.valueOf into
                                // BigDecimal keeps the printed digits of the double.
                                double doubleV = cursor.getDouble(i);
                                BigDecimal bigDecimaldouble = new BigDecimal(String.valueOf(doubleV));
                                map.put(colName[i],bigDecimaldouble.doubleValue());
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                String stringV = cursor.getString(i);
                                map.put(colName[i],stringV);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // Blobs are sent as the text form of their byte array. For
                                // example, the bytes 1 and 2 become "[1, 2]".
                                byte[] blob = cursor.getBlob(i);
                                String blobStr = Arrays.toString(blob);
                                map.put(colName[i],blobStr);
                                break;
                            default:
                                break;
                        }
                    }
                    list.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (callback != null) {
                ret.put("data", list);
                ret.put("success", "true");
                ret.put("message", "成功");
                callback.invoke(ret);
            }
        }catch (Exception ex) {
            if (callback != null) {
                ret.put("exception", ex.toString());
                ret.put("success", "false");
                ret.put("message", "失败");
                callback.invoke(ret);
            }
        }
    }


}
