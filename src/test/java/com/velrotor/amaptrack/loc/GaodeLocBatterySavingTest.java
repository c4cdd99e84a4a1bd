/*
 * Starts GaodeLocModule in Battery_Saving mode with both location permissions granted. It checks
 * that no GPS listener is registered and that the first answer to the listener carries a non-zero
 * errorCode and no latitude. Both privacy consents and the option must be set before
 * startLocation, and unInitLocation releases the client at the end.
 */
package com.velrotor.amaptrack.loc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// In a class of its own, so it runs in a JVM of its own: the AMap SDK's threads outlive a client,
// and a network-only fix after another client's GPS fix (or a GPS fix after this) may never come.
@RunWith(RobolectricTestRunner.class)
public class GaodeLocBatterySavingTest {

    @Test
    public void batterySavingModeLeavesGpsAloneAndAFailedFixIsReportedWithItsErrorCode() throws Exception {
        UniHost host = new UniHost();
        GaodeLocModule module = host.load(new GaodeLocModule());
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        UniHost.Callback fixes = host.callback("setLocationListener");
        module.setLocationListener(fixes);
        module.setLocationOption(JSONObject.parseObject("{\"locationMode\":\"Battery_Saving\"}"));
        module.startLocation();
        LocationManager manager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // idleUntil gives up after 10 s, so false means the listener never answered.
        assertTrue(host.idleUntil(() -> !fixes.answers.isEmpty()));
        // An empty GPS listener list means the client used only network sources in this mode.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(((JSONObject) fixes.last()).getIntValue("errorCode") != 0);
        assertNull(((JSONObject) fixes.last()).get("latitude"));
        module.unInitLocation();
    }
}
