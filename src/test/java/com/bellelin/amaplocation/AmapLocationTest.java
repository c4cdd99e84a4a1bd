/*
 * Robolectric tests that drive the location module through a UniHost activity and check its
 * permissions, foreground service, database and network posting. Fixes are fed in with sendFix,
 * each fix fires an event named FIX_EVENT, and a local loopback server catches the posted body and
 * headers, answering every request with an empty JSON object. Every test starts from a deleted
 * database file and ends with stopLocation, so no service, player or rows carry over. The GPS
 * location manager is shadowed so satellite counts can be fed in.
 */
package com.bellelin.amaplocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.bellelin.amaplocation.util.AlocationBean;

import io.dcloud.feature.uniapp.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.LoopbackServer;
import standin.ShadowLegacyGpsLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class AmapLocationTest {

    /**
     * Name of the event the module fires for each fix; fixEvents and lastFix filter on it.
     */
    private static final String FIX_EVENT = "onQueryRealTimeLocForAmap";
    private UniHost host;
    private AmapLocation module;
    private LoopbackServer api;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        // Deleting the file before the module loads keeps the table empty, so the first inserted
        // row gets id 1, as querySqlReturnsBeansWithAndWithoutWhere expects.
        new File("/sdcard/Android/data/" + host.activity.getPackageName() + "/aMaplocation.db").delete();
        module = host.load(new AmapLocation());
        api = new LoopbackServer("{}".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // A null callback is passed, so stopLocation must work without one; it also runs for tests
        // that never started tracking.
        module.stopLocation(new JSONObject(), null);
        api.close();
    }

    private ServiceController<AmapService> startTracking(boolean isRepeat) {
        // Grants both location permissions and opens the database through initLocation, then
        // starts with a 1000 ms interval.
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.initLocation(new JSONObject(), null);
        // ext and headerExt are JSON text inside JSON strings, hence the double escaping. They
        // decode to userId 7 and token abc, which the posting tests look for in the body and
        // headers.
        JSONObject params = JSONObject.parseObject("{\"interval\":1000,\"title\":\"t\",\"contentText\":\"c\","
                + "\"ext\":\"{\\\"userId\\\":7}\",\"headerExt\":\"{\\\"token\\\":\\\"abc\\\"}\"}");
        params.put("api", api.url("/loc"));
        params.put("isRepeat", isRepeat);
        UniHost.Callback callback = host.callback("startLocation");
        module.startLocation(params, callback);
        assertEquals("true", ((JSONObject) callback.last()).getString("success"));
        // Returns the controller of the service the module asked to start, once the callback has
        // reported success.
        return host.startRequestedService(AmapService.class);
    }

    private long fixEvents() {
        return host.events.stream().filter(e -> e.name.equals(FIX_EVENT)).count();
    }

    private Map<String, Object> lastFix() {
        List<UniHost.Event> fixes = host.events.stream().filter(e -> e.name.equals(FIX_EVENT)).collect(java.util.stream.Collectors.toList());
        // Throws when no fix event has fired yet, so callers first wait with sendFix.
        return fixes.get(fixes.size() - 1).data;
    }

    private void idleSeconds(int seconds) {
        // Advances the main looper clock, running any delayed tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private JSONObject select(String sql) {
        UniHost.Callback callback = host.callback("selectSql");
        module.selectSql(JSONObject.parseObject("{}").fluentPut("sql", sql), callback);
        return (JSONObject) callback.last();
    }

    @Test
    public void initLocationOpensTheDatabaseThatGetDatabasePathReports() {
        // Before initLocation no database is open, so the path lookup reports failure.
        assertEquals("false", module.getDatabasePath().getString("success"));
        UniHost.Callback callback = host.callback("initLocation");
        module.initLocation(new JSONObject(), callback);
        assertEquals("true", ((JSONObject) callback.last()).getString("success"));
        JSONObject path = module.getDatabasePath();
        assertEquals("true", path.getString("success"));
        assertTrue(new File(path.getString("pathDatabase")).isFile());
    }

    @Test
    public void startLocationRunsTheForegroundServiceWithNotificationAndKeepAlive() {
        AmapService service = startTracking(false).get();
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are checked: id 1 in the NotificationManager, and id 2001 as the
        // service's foreground one.
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(service.mLocationClient);
        assertNotNull(MediaService.getInstance());
        assertNotNull(MediaService.mediaPlayer);
    }

    @Test
    public void fixIsPostedWithExtAndHeadersStoredAndFired() throws Exception {
        startTracking(false);
        // sendFix waits until the condition holds and returns whether it did.
        assertTrue(host.sendFix(30.5, 114.3, () -> fixEvents() > 0));
        Map<String, Object> fix = lastFix();
        assertEquals(30.5, (Double) fix.get("latitude"), 0.01);
        LoopbackServer.Request request = api.next(10);
        JSONObject body = JSONObject.parseObject(request.body);
        // userId comes from ext merged into the body, while latitude must equal the value in the
        // fired event.
        assertEquals(7, body.getIntValue("userId"));
        assertEquals((Double) fix.get("latitude"), body.getDouble("latitude"), 1e-9);
        assertEquals("abc", request.header("token"));
        JSONObject rows = select("select latitude, locationType from alocation");
        List<?> data = (List<?>) rows.get("data");
        assertEquals(1, data.size());
        // locationType is a REAL column, so selectSql returns 1.0 rather than 1.
        assertEquals(1.0, ((Map<?, ?>) data.get(0)).get("locationType"));
    }

    @Test
    public void repeatModeSkipsAnUnmovedFixAndDistanceIsFromTheLastFix() throws Exception {
        startTracking(true);
        assertTrue(host.sendFix(31.5, 115.3, () -> fixEvents() == 1));
        // The condition never holds, so this waits out its limit; the fix at the same point must
        // not fire an event.
        host.sendFix(31.5, 115.3, () -> false);
        assertEquals(1, fixEvents());
        assertTrue(host.sendFix(31.51, 115.31, () -> fixEvents() == 2));
        // Moving 0.01 degree in both latitude and longitude near 31.5 N is about 1112 m north and
        // 1112 × cos 31.5° ≈ 948 m east. That makes about 1461 m in a straight line, inside the
        // 1300 to 1600 window.
        float distance = (Float) lastFix().get("distance");
        assertTrue("distance " + distance, distance > 1300 && distance < 1600);
    }

    @Test
    public void keepAliveRestartsTheServiceOnlyWhenNotRunningAndItGoesOnWithStartValues() throws Exception {
        ServiceController<AmapService> controller = startTracking(false);
        // Waits for the media player to start playing before the keep-alive checks.
        assertTrue(host.idleUntil(() -> MediaService.mediaPlayer.isPlaying()));
        ActivityManager activityManager = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.activity, AmapService.class);
        // Reports the service as running, then clears the recorded starts so any new start request
        // would show.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        shadowOf(host.activity.getApplication()).clearStartedServices();
        // Six seconds of checks with the service reported running must request no restart.
        idleSeconds(6);
        assertNull(host.startRequestedService(AmapService.class));

        // Now the service is both absent from the running list and destroyed.
        shadowOf(activityManager).setServices(Collections.emptyList());
        controller.destroy();
        // The stopped client leaves GPS on its own thread: a fix sent before that would be lost.
        LocationManager locationManager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(host.idleUntil(() -> shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        idleSeconds(6);
        // With no running service, the next check asks for a start. The restarted service still
        // posts with the token header given at the first start.
        assertNotNull(host.startRequestedService(AmapService.class));
        assertTrue(host.sendFix(32.5, 116.3, () -> fixEvents() > 0));
        assertEquals("abc", api.next(10).header("token"));
    }

    @Test
    public void stopLocationClosesServicePlayerNotificationAndDatabase() {
        startTracking(false);
        UniHost.Callback callback = host.callback("stopLocation");
        module.stopLocation(new JSONObject(), callback);
        assertEquals("true", ((JSONObject) callback.last()).getString("success"));
        // Stopping clears the service and player singletons, removes every notification, closes
        // the module's database and stops the service through the context.
        assertNull(AmapService.getInstance());
        assertNull(MediaService.mediaPlayer);
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(module.db.isOpen());
        assertEquals(AmapService.class.getName(), shadowOf(host.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void requestPermissionAsksForLocationBackgroundAndBattery() {
        // The last permission request is the background one with code 200, made after any
        // foreground request, and the battery exemption page is opened as well.
        assertEquals("true", module.requestPermission().getString("success"));
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.getNextStartedActivity().getAction());
    }

    @Test
    public void autoStartSettingOpensTheMakersPageElseAppDetails() {
        assertEquals("true", module.startToAutoStartSetting().getString("success"));
        // Robolectric's default maker string matches no key, so the details page opens.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is static and would leak into later tests, so it is restored in
        // finally.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            module.startToAutoStartSetting();
            // A maker string containing the first key, in any letter case, opens that maker's
            // page; the page is checked by package name.
            assertEquals("com.miui.securitycenter", shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void refusedBackgroundLocationDialogLeadsToAppSettings() {
        String[] background = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Only a refusal under code 200 shows the dialog; a refusal under 100 and a grant under
        // 200 show none.
        module.onRequestPermissionsResult(100, background, denied);
        module.onRequestPermissionsResult(200, background, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        module.onRequestPermissionsResult(200, background, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void gpsStatusFiresSatelliteLevelsUntilStopped() {
        ShadowLegacyGpsLocationManager gps = Shadow.extract(host.activity.getSystemService(Context.LOCATION_SERVICE));
        module.gpsStatus(new JSONObject(), null);
        // Without fine location, no satellite listener is registered.
        assertTrue(gps.getGpsStatusListeners().isEmpty());
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        module.gpsStatus(new JSONObject(), null);
        // Pairs of satellites used and the expected level, each sent with 12 in view. Up to 3 the
        // level equals the count, 6 still gives 3, 7 gives 4 and 10 gives 5.
        int[][] usedToLevel = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {6, 3}, {7, 4}, {10, 5}};
        for (int[] pair : usedToLevel) {
            gps.sendSatellites(12, pair[0]);
            // Each report fires an event, and the gps field of the latest event is checked.
            assertEquals("used " + pair[0], pair[1], host.events.get(host.events.size() - 1).data.get("gps"));
        }
        UniHost.Callback callback = host.callback("stopGpsStatus");
        module.stopGpsStatus(new JSONObject(), callback);
        assertEquals("true", ((JSONObject) callback.last()).getString("success"));
        // stopGpsStatus removes the listener again.
        assertTrue(gps.getGpsStatusListeners().isEmpty());
    }

    @Test
    public void databaseCallsOpenExecuteAndCloseAndBadSqlAnswersFalse() {
        assertEquals("true", module.openWritableDatabase(new JSONObject(), null).getString("success"));
        assertEquals("true", module.openReadableDatabase(new JSONObject(), null).getString("success"));
        assertEquals("true", module.executeSql(JSONObject.parseObject("{\"sql\":\"insert into alocation (city) values ('Wuhan')\"}"), null).getString("success"));
        assertEquals(1, ((List<?>) select("select city from alocation").get("data")).size());
        // A missing table answers success false and puts the SQLite message, which names the
        // table, under exception.
        JSONObject bad = module.executeSql(JSONObject.parseObject("{\"sql\":\"insert into nowhere values (1)\"}"), null);
        assertEquals("false", bad.getString("success"));
        assertTrue(bad.getString("exception").contains("nowhere"));
        assertEquals("true", module.closeWritableDatabase(new JSONObject(), null).getString("success"));
        assertEquals("true", module.closeReadableDatabase(new JSONObject(), null).getString("success"));
        // After the close calls, both handles report closed.
        assertFalse(module.writableDb.isOpen());
        assertFalse(module.readableDb.isOpen());
    }

    @Test
    public void querySqlReturnsBeansWithAndWithoutWhere() {
        // No initLocation or open call comes before these inserts, so executeSql must work on a
        // freshly loaded module.
        module.executeSql(JSONObject.parseObject("{\"sql\":\"insert into alocation (latitude, longitude, locationType, city, accuracy, distance) values (30.5, 114.25, 1, 'Wuhan', 8, 12.5)\"}"), null);
        module.executeSql(JSONObject.parseObject("{\"sql\":\"insert into alocation (latitude, longitude, city) values (31.25, 121.5, 'Shanghai')\"}"), null);
        UniHost.Callback all = host.callback("querySql");
        // An empty where returns every row.
        module.querySql(JSONObject.parseObject("{\"where\":\"\"}"), all);
        assertEquals(2, ((List<?>) ((JSONObject) all.last()).get("data")).size());
        UniHost.Callback wuhan = host.callback("querySql");
        module.querySql(JSONObject.parseObject("{\"where\":\"city = 'Wuhan'\"}"), wuhan);
        List<?> rows = (List<?>) ((JSONObject) wuhan.last()).get("data");
        assertEquals(1, rows.size());
        AlocationBean bean = (AlocationBean) rows.get(0);
        assertEquals("30.5", bean.getLatitude());
        assertEquals("114.25", bean.getLocation());
        // locationType is REAL, so its text may end in .0; replace strips that before comparing.
        assertEquals("1", bean.getLocationType().replace(".0", ""));
        assertEquals("Wuhan", bean.getCity());
        assertEquals(8, bean.getAccuracy());
        // id 1 relies on the database file deleted in setUp.
        assertEquals("1", bean.getId());
        assertEquals("12.5", bean.getDistance());
        UniHost.Callback bad = host.callback("querySql");
        module.querySql(JSONObject.parseObject("{\"where\":\"nocolumn = 1\"}"), bad);
        // An unknown column makes the query fail and answer success false.
        assertEquals("false", ((JSONObject) bad.last()).getString("success"));
    }

    @Test
    public void selectSqlMapsColumnsByTypeAndBadSqlAnswersFalse() {
        module.executeSql(JSONObject.parseObject("{\"sql\":\"insert into alocation (latitude, city) values (30.5, 'Wuhan')\"}"), null);
        // One column of each storage class: REAL, TEXT, NULL, INTEGER and a two-byte blob.
        JSONObject ret = select("select latitude, city, street, id, x'0102' as raw from alocation");
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ret.get("data")).get(0);
        assertEquals(30.5, row.get("latitude"));
        assertEquals("Wuhan", row.get("city"));
        // A NULL column comes back as an empty string, and the INTEGER id as the double 1.0.
        assertEquals("", row.get("street"));
        assertEquals(1.0, row.get("id"));
        // The blob bytes come back as their array text.
        assertEquals("[1, 2]", row.get("raw"));
        assertEquals("false", select("select * from nowhere").getString("success"));
    }
}
