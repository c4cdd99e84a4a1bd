/*
 * Checks three Utils helpers under Robolectric. getZoom picks a zoom level from a list of
 * latitude/longitude points and writes the center into the map it is given. cutMap saves a
 * rendered map bitmap to the album and answers its callback with a code and the stored path.
 * getMarkerIcon fetches an image over a local HTTP server and applies it to a marker. Each test
 * builds a fresh Utils, and the points helper builds the JSONArray of objects that getZoom reads.
 */
package com.selsarix.uniplugin_amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.model.MarkerOptions;

import io.dcloud.feature.uniapp.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.LoopbackServer;
import standin.MapRenderer;
import standin.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Reads its arguments as flat pairs of latitude then longitude, so points(39.9, 116.4, 39.927,
     * 116.4) gives two objects; an odd count throws ArrayIndexOutOfBoundsException at latLng[i +
     * 1].
     */
    private static JSONArray points(double... latLng) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < latLng.length; i += 2) {
            list.add(new com.alibaba.fastjson.JSONObject().fluentPut("latitude", latLng[i]).fluentPut("longitude", latLng[i + 1]));
        }
        return list;
    }

    @Test
    public void getZoomFollowsTheDiagonalAndSetsTheCenter() {
        HashMap<String, Object> params = new HashMap<>();
        // A single point gives 16 and, as the next assertion shows, leaves params untouched, so
        // the center is written only when there is a diagonal to measure.
        assertEquals(Integer.valueOf(16), new Utils().getZoom(points(39.9, 116.4), params));
        assertTrue(params.isEmpty());
        // about 3 km, 0.3 km, 15 m and 0 m of diagonal
        assertEquals(Integer.valueOf(12), new Utils().getZoom(points(39.9, 116.4, 39.927, 116.4), params));
        // The center is the midpoint of the two latitudes: (39.9 + 39.927) / 2 = 39.9135, and both
        // longitudes are 116.4.
        assertEquals(39.9135, (Double) params.get("cenLat"), 1e-9);
        assertEquals(116.4, (Double) params.get("cenLng"), 1e-9);
        assertEquals(Integer.valueOf(15), new Utils().getZoom(points(39.9, 116.4, 39.9027, 116.4), params));
        assertEquals(Integer.valueOf(19), new Utils().getZoom(points(39.9, 116.4, 39.90014, 116.4), params));
        // Two identical points give the same 16 as a single point, so a zero diagonal must not
        // push the zoom past the level reached at 15 m.
        assertEquals(Integer.valueOf(16), new Utils().getZoom(points(39.9, 116.4, 39.9, 116.4), params));
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so the same 12 here shows that getZoom
        // does not depend on the default locale; finally restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(Integer.valueOf(12), new Utils().getZoom(points(39.9, 116.4, 39.927, 116.4), params));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cutMapStoresTheScreenshotInTheAlbum() throws Exception {
        UniHost host = new UniHost();
        // Registers a content provider under the media store authority, so that the album insert
        // made by cutMap has a provider to reach in Robolectric.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        UniHost.Callback callback = host.callback("cutMap");
        new Utils().cutMap(host.activity, MapRenderer.map(64, 48, Color.BLUE), callback);
        Map<?, ?> answer = (Map<?, ?>) callback.last();
        assertEquals(200, answer.get("code"));
        File stored = new File((String) answer.get("data"));
        // The answer's data is a file path under DCIM/queen-run, and the decoded file keeps the
        // 64-pixel width of the rendered map.
        assertTrue(stored.getPath().contains("DCIM/queen-run"));
        Bitmap bitmap = BitmapFactory.decodeFile(stored.getPath());
        assertEquals(64, bitmap.getWidth());
        // below Android 10 the file is written to DCIM and indexed by its path
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to P sends cutMap down its pre-Android 10 branch; the finally restores
        // the real level even if cutMap throws, since the static field would otherwise leak into
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            new Utils().cutMap(host.activity, MapRenderer.map(32, 24, Color.BLUE), callback);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        stored = new File((String) ((Map<?, ?>) callback.last()).get("data"));
        // The width of 32 tells this second file apart from the 64-pixel one stored first.
        assertEquals(32, BitmapFactory.decodeFile(stored.getPath()).getWidth());
    }

    @Test
    public void getMarkerIconSetsTheImageFromTheUrl() throws Exception {
        Bitmap image = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The server answers with the PNG bytes of a 20×30 red image, and try-with-resources
        // closes it when the test ends.
        try (LoopbackServer server = new LoopbackServer(png.toByteArray())) {
            // Clearing the queue keeps an update left from elsewhere from satisfying the poll
            // below.
            MapRenderer.MARKER_UPDATES.clear();
            new Utils().getMarkerIcon(MapRenderer.marker(), server.url("/icon.png"));
            // The poll waits up to 10 s, so getMarkerIcon may return before the marker is updated;
            // null here means no update came in time.
            MarkerOptions options = (MarkerOptions) MapRenderer.MARKER_UPDATES.poll(10, TimeUnit.SECONDS);
            assertNotNull(options);
            assertEquals(30, options.getIcon().getHeight());
        }
    }
}
