/*
 * Drives GaodeLocModule's JS methods against a Robolectric host. Permission checks answer either
 * at once or after onRequestPermissionsResult with the matching request code. The notification and
 * battery checks open a settings screen and answer at the next onActivityResume. Location only
 * starts once both privacy consents are given, and fixes reach the callback until stopLocation and
 * unInitLocation. setUp gives both consents so each test can make a client, and tearDown releases
 * it.
 */
package com.velrotor.amaptrack.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocModuleTest {

    private UniHost host;
    private GaodeLocModule module;

    @Before
    public void setUp() {
        host = new UniHost();
        module = host.load(new GaodeLocModule());
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
    }

    @After
    public void tearDown() {
        module.unInitLocation();
    }

    /**
     * Returns the first Notification among the extras of the first started-service intent that has
     * any extra equal to Integer 2001, or null when no started service has one.
     */
    private Notification foregroundNotification() {
        for (Intent intent : shadowOf(host.activity.getApplication()).getAllStartedServices()) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.keySet().stream().anyMatch(key -> Integer.valueOf(2001).equals(extras.get(key)))) {
                return extras.keySet().stream().map(extras::get).filter(value -> value instanceof Notification)
                        .map(value -> (Notification) value).findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * Null when the callback has no answer yet.
     */
    private JSONObject answer(UniHost.Callback callback) {
        return (JSONObject) callback.last();
    }

    @Test
    public void locationPermissionIsAnsweredAtOnceOrAfterTheRequest() {
        UniHost.Callback asked = host.callback("checkLocationPermission");
        // With no permission granted the check cannot answer, so it asks and leaves the callback
        // pending.
        module.checkLocationPermission(asked);
        assertTrue(asked.answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Two denied results for the matching request code answer false.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(answer(asked).getBooleanValue("result"));

        UniHost.Callback again = host.callback("checkLocationPermission");
        module.checkLocationPermission(again);
        request = shadowOf(host.activity).getLastRequestedPermission();
        // A result with a different request code is ignored, so the callback stays unanswered.
        module.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(again.answers.isEmpty());
        // Granting in the shadow before the matching result makes the answer true whether the
        // module reads grantResults or the current permission state.
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answer(again).getBooleanValue("result"));

        UniHost.Callback granted = host.callback("checkLocationPermission");
        // With fine location already granted the check answers at once, without a request.
        module.checkLocationPermission(granted);
        assertTrue(answer(granted).getBooleanValue("result"));
    }

    @Test
    public void alwaysLocationPermissionAsksForBackgroundLocation() {
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone does not count; the background permission is what gets asked for
        // next.
        assertFalse(module.grantedAlwaysLocation());
        UniHost.Callback asked = host.callback("checkAlwaysLocationPermission");
        module.checkAlwaysLocationPermission(asked);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        host.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answer(asked).getBooleanValue("result"));
        assertTrue(module.grantedAlwaysLocation());
    }

    @Test
    public void clientIsMadeOnlyOnceBothPrivacyConsentsAreGiven() throws Exception {
        // Undoes any client and withdraws consent, so the startLocation below finds a missing
        // consent and does nothing: it makes no client, isLocationRunning and isStarted stay
        // false, and getVersion gives an empty string.
        module.unInitLocation();
        module.updatePrivacyAgree(false);
        module.setLocationOption(JSONObject.parseObject("{\"interval\":2000}"));
        module.startLocation();
        assertFalse(module.isLocationRunning());
        assertFalse(module.isStarted());
        assertEquals("", module.getVersion());
        module.updatePrivacyAgree(true);
        module.startLocation();
        // isLocationRunning turns true within the call, while isStarted only turns true after the
        // main looper runs, so it is polled.
        assertTrue(module.isLocationRunning());
        assertTrue(host.idleUntil(module::isStarted));
        assertEquals("6.5.1", module.getVersion());
    }

    @Test
    public void notificationCheckAnswersAtOnceOrAtResume() {
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        UniHost.Callback enabled = host.callback("checkNotificationsEnabled");
        module.checkNotificationsEnabled(enabled);
        // Robolectric reports notifications enabled by default, so the answer is immediate.
        assertEquals(true, enabled.last());

        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(module.areNotificationsEnabled());
        UniHost.Callback later = host.callback("checkNotificationsEnabled");
        module.checkNotificationsEnabled(later);
        assertTrue(later.answers.isEmpty());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.activity.getApplication()).getNextStartedActivity().getAction());
        shadowOf(notifications).setNotificationsEnabled(true);
        // The pending callback is answered at resume with the current state and then dropped; a
        // second resume adds nothing, leaving one answer.
        module.onActivityResume();
        assertEquals(true, later.last());
        module.onActivityResume();
        assertEquals(1, later.answers.size());

        module.openSetting();
        // openSetting opens the app's details screen, not the notification screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryCheckOpensTheRequestAndAnswersAtResume() {
        PowerManager power = (PowerManager) host.activity.getSystemService(Context.POWER_SERVICE);
        assertFalse(module.isIgnoringBatteryOptimizations());
        UniHost.Callback later = host.callback("checkIgnoringBatteryOptimizations");
        module.checkIgnoringBatteryOptimizations(later);
        assertTrue(later.answers.isEmpty());
        Intent request = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request carries the app's package as a package: URI.
        assertEquals("package:" + host.activity.getPackageName(), request.getDataString());
        module.onActivityResume();
        // At resume the answer is false, because nothing changed the power manager's state.
        assertEquals(false, later.last());

        module.requestIgnoreBatteryOptimizations();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.activity.getApplication()).getNextStartedActivity().getAction());
        shadowOf(power).setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        UniHost.Callback now = host.callback("checkIgnoringBatteryOptimizations");
        // Once the package is ignoring optimizations, the check answers true at once and opens
        // nothing.
        module.checkIgnoringBatteryOptimizations(now);
        assertEquals(true, now.last());
    }

    @Test
    public void fixReachesTheListenerUntilStopAndUnInit() throws Exception {
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Address, cache, Wi-Fi active scan and sensors are off, so the answer comes from the
        // simulated GPS fix alone.
        module.setLocationOption(JSONObject.parseObject("{\"interval\":1000,\"needAddress\":false,\"locationCacheEnable\":false,"
                + "\"wifiActiveScan\":false,\"sensorEnable\":false,\"locationMode\":\"Hight_Accuracy\"}"));
        UniHost.Callback fixes = host.callback("setLocationCallback");
        module.setLocationCallback(fixes);
        module.startLocation();
        // sendFix waits until the client registers a GPS listener. It then stops once some answer
        // lies within 0.01° of 22.54, because an earlier answer may carry another fix.
        assertTrue(host.sendFix(22.54, 114.05, () -> fixes.answers.stream()
                .anyMatch(fix -> Math.abs(((JSONObject) fix).getDoubleValue("latitude") - 22.54) < 0.01)));
        assertEquals(0, answer(fixes).getIntValue("errorCode"));
        assertNotNull(answer(fixes).get("bearing"));
        module.stopLocation();
        // stopLocation only stops updates; the client still exists until unInitLocation.
        assertFalse(module.isLocationRunning());
        assertTrue(module.isStarted());
        module.unInitLocation();
        assertFalse(module.isStarted());
    }

    @Test
    public void backgroundLocationHandsTheNotificationToTheClientAndDeviceCallsAnswer() throws Exception {
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.enableBackgroundLocation(JSONObject.parseObject("{\"title\":\"Tracking\",\"contentText\":\"on\"}"));
        module.startLocation();
        // The client hands the notification to its own service, which goes foreground with it.
        assertTrue(host.idleUntil(() -> foregroundNotification() != null));
        assertEquals("Tracking", foregroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // These last calls are only checked not to throw, apart from getDeviceId being non-null.
        module.disableBackgroundLocation(true);
        assertNotNull(module.getDeviceId());
        module.setApiKey("key");
    }
}
