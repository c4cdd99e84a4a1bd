/*
 * Runs one page session through all three plugins on a single host, in order. It first deletes the
 * location database left by an earlier run and starts a local server that answers every request
 * with a success body. It then exercises AmapLocation's tracking, upload, GPS status and SQL
 * methods, then GaodeLocModule's consent-gated fix, then Utils.getZoom. The @Config shadow is what
 * lets the test push satellite counts to gpsStatus.
 */
package example;

import android.Manifest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellelin.amaplocation.AmapLocation;
import com.bellelin.amaplocation.AmapService;
import com.selsarix.uniplugin_amap.Utils;
import com.velrotor.amaptrack.loc.GaodeLocModule;

import io.dcloud.feature.uniapp.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LoopbackServer;
import standin.ShadowLegacyGpsLocationManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The start: does the uni-app host's part for the three plugins, calling their JS methods with
 * JSON arguments as a page would, and prints every callback and global event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class Example {

    @Test
    public void run() throws Exception {
        UniHost host = new UniHost();
        // Deleting the file before initLocation keeps rows from an earlier run out of the queries
        // below.
        new java.io.File("/sdcard/Android/data/" + host.activity.getPackageName() + "/aMaplocation.db").delete();
        try (LoopbackServer api = new LoopbackServer("{\"success\":\"true\"}".getBytes(StandardCharsets.UTF_8))) {
            // AmapLocation: permissions, tracking, a stored fix, GPS level, SQL
            AmapLocation amap = host.load(new AmapLocation());
            // Called before the grant, so it shows the ungranted state.
            System.out.println("requestPermission: " + amap.requestPermission());
            host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            amap.initLocation(new JSONObject(), host.callback("initLocation"));
            System.out.println("getDatabasePath: " + amap.getDatabasePath());
            // ext and headerExt are JSON strings nested inside the option; the token printed after
            // the upload comes from headerExt.
            JSONObject start = JSONObject.parseObject("{\"interval\":2000,\"title\":\"Tracking\",\"contentText\":\"Location is on\","
                    + "\"ext\":\"{\\\"userId\\\":\\\"u1\\\"}\",\"headerExt\":\"{\\\"token\\\":\\\"t1\\\"}\",\"isRepeat\":false}");
            start.put("api", api.url("/location"));
            amap.startLocation(start, host.callback("startLocation"));
            // startLocation only asks Android to start AmapService, and Robolectric does not run
            // it, so the host starts it here.
            host.startRequestedService(AmapService.class);
            // Stops once AmapLocation fires the real-time location event for this fix.
            host.sendFix(39.9087, 116.3975, () -> host.events.stream().anyMatch(e -> e.name.equals("onQueryRealTimeLocForAmap")));
            // Waits for the fix that was posted to the api URL set in the options.
            LoopbackServer.Request posted = api.next(10);
            System.out.println("api got: " + posted.body + " token=" + posted.header("token"));
            amap.gpsStatus(new JSONObject(), host.callback("gpsStatus"));
            ShadowLegacyGpsLocationManager gps = org.robolectric.shadow.api.Shadow.extract(host.activity.getSystemService(android.content.Context.LOCATION_SERVICE));
            // Feeds satellite counts through the shadow registered in @Config, so gpsStatus has a
            // report to answer with.
            gps.sendSatellites(12, 8);
            amap.stopGpsStatus(new JSONObject(), host.callback("stopGpsStatus"));
            amap.querySql(JSONObject.parseObject("{\"where\":\"\"}"), host.callback("querySql"));
            amap.selectSql(JSONObject.parseObject("{\"sql\":\"select id, latitude, longitude, createTime from alocation\"}"), host.callback("selectSql"));
            amap.stopLocation(new JSONObject(), host.callback("stopLocation"));

            // GaodeLocModule: permission, privacy consent, a fix through its client
            GaodeLocModule gaode = host.load(new GaodeLocModule());
            gaode.checkLocationPermission(host.callback("checkLocationPermission"));
            gaode.updatePrivacyShow(true, true);
            gaode.updatePrivacyAgree(true);
            gaode.setLocationOption(JSONObject.parseObject("{\"interval\":2000,\"needAddress\":true,\"locationMode\":\"Hight_Accuracy\"}"));
            UniHost.Callback fixes = host.callback("setLocationListener");
            gaode.setLocationListener(fixes);
            gaode.startLocation();
            // the client may first hand on the SDK's last fix; this waits for the new one
            host.sendFix(31.2304, 121.4737, () -> fixes.answers.stream().anyMatch(fix -> ((JSONObject) fix).getDoubleValue("latitude") < 35));
            System.out.println("isStarted: " + gaode.isStarted() + ", isLocationRunning: " + gaode.isLocationRunning()
                    + ", getVersion: " + gaode.getVersion());
            gaode.stopLocation();
            gaode.unInitLocation();

            // Utils, as a map component calls it
            HashMap<String, Object> center = new HashMap<>();
            // The midpoint of the two points, 39.91 and 116.40, is written into center.
            JSONArray points = JSONArray.parseArray("[{\"latitude\":39.90,\"longitude\":116.39},{\"latitude\":39.92,\"longitude\":116.41}]");
            System.out.println("getZoom: " + new Utils().getZoom(points, center) + " center=" + center);
        }
    }
}
