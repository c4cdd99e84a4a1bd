// Stand-in for the uni-app runtime's host side, which no registry serves: it loads modules over
// one page instance, records and prints every callback and global event, and does through
// Robolectric what Android or the device does on a phone (services, permissions, GPS fixes, the
// launcher activity, the app's data folder, the silent track's media info).
package io.dcloud.feature.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class UniHost {

    /** One global event as the page gets it. */
    public static class Event {
        public final String name;
        public final Map<String, Object> data;

        Event(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }
    }

    /** A page's callback: keeps every answer. */
    public static class Callback implements UniJSCallback {
        private final String name;
        public final List<Object> answers = new CopyOnWriteArrayList<>();

        Callback(String name) {
            this.name = name;
        }

        /**
         * Every call is recorded, and the callback keeps taking answers after invoke, unlike
         * uni-app, where a callback answered with invoke is released and later answers no longer
         * reach the page.
         */
        @Override
        public void invoke(Object data) {
            answers.add(data);
            System.out.println("callback " + name + ": " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        public Object last() {
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }
    }

    public final Activity activity;
    public final UniSDKInstance instance;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    // Robolectric's clock starts again with each test, a phone's never goes back: the AMap SDK
    // drops a fix that is older than the last one it took.
    private static long lastFixElapsedRealtime;

    public UniHost() {
        long behind = lastFixElapsedRealtime - SystemClock.elapsedRealtime();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind).plusMinutes(10));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String packageName = activity.getPackageName();
        instance = new UniSDKInstance(activity, (name, data) -> {
            events.add(new Event(name, data));
            System.out.println("event " + name + ": " + JSON.toJSONString(data));
        });
        // The host app's launcher activity, its data folder and the silent track's media info.
        ComponentName launcher = new ComponentName(packageName, Activity.class.getName());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        new File("/sdcard/Android/data/" + packageName).mkdirs();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + packageName + "/"
                + com.bellelin.amaplocation.R.raw.no_notice), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Loads a module over this host's page instance. */
    public <T extends UniModule> T load(T module) {
        module.mUniSDKInstance = instance;
        return module;
    }

    public Callback callback(String name) {
        return new Callback(name);
    }

    public void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Creates and starts the service of this type with the oldest start that the app asked for, as
     * Android does; starts of other services before it are dropped. Null when none was asked for.
     */
    public <T extends Service> ServiceController<T> startRequestedService(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(activity.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent == null ? null : Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Advances the main looper and real time until done, for at most 10 s of real time. */
    public boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    /** Sends a GPS fix once a client listens, then runs until done. */
    public boolean sendFix(double latitude, double longitude, BooleanSupplier done) throws InterruptedException {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!idleUntil(() -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())) {
            return false;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        boolean handled = idleUntil(done);
        lastFixElapsedRealtime = SystemClock.elapsedRealtime();
        return handled;
    }
}
