// Stand-in for the AMap SDK's native map renderer, which runs only on a phone: an AMap whose
// screenshot is a plain bitmap of one colour, and a Marker whose overlay layer keeps each option
// update. Methods that return a primitive answer 0 or false, the rest null.
package standin;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.interfaces.IGlOverlayLayer;
import com.amap.api.maps.model.BaseOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.amap.mapcore.interfaces.IAMap;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;

public final class MapRenderer {

    /** The options that a stand-in marker's layer was given, newest last. */
    public static final LinkedBlockingQueue<BaseOptions> MARKER_UPDATES = new LinkedBlockingQueue<>();

    // The renderer holds the overlay layer, as the map does on a phone: Marker keeps only a weak
    // reference to it.
    private static IGlOverlayLayer overlayLayer;

    private MapRenderer() {
    }

    /** An AMap whose getMapScreenShot hands the listener a width x height bitmap of the colour. */
    public static AMap map(final int width, final int height, final int color) throws Exception {
        IAMap delegate = proxy(IAMap.class, (proxy, method, args) -> {
            if (method.getName().equals("getMapScreenShot")) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                ((AMap.OnMapScreenShotListener) args[0]).onMapScreenShot(bitmap, 1);
                return null;
            }
            // Every other IAMap call does nothing here, whereas the real delegate drives the
            // native renderer.
            return empty(method.getReturnType());
        });
        Constructor<AMap> constructor = AMap.class.getDeclaredConstructor(IAMap.class);
        constructor.setAccessible(true);
        return constructor.newInstance(delegate);
    }

    /** A Marker whose layer puts every updateOption into MARKER_UPDATES. */
    public static Marker marker() {
        overlayLayer = proxy(IGlOverlayLayer.class, (proxy, method, args) -> {
            if (method.getName().equals("updateOption")) {
                // The options are only queued for the test, where the real overlay layer would
                // redraw the marker with them.
                MARKER_UPDATES.add((BaseOptions) args[1]);
                return null;
            }
            return empty(method.getReturnType());
        });
        return new Marker(overlayLayer, new MarkerOptions(), "marker");
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    // The default value of a primitive return type (0, false), else null.
    private static Object empty(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
