// Stand-in for the device's legacy GPS-status service: Robolectric refuses addGpsStatusListener
// above SDK 30, so this shadow keeps the listeners and builds getGpsStatus from a GnssStatus.
package standin;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowLegacyGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(gpsListeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status argument is ignored and a new GpsStatus is built on every call, whereas
        // LocationManager fills in and returns the one passed when it is not null.
        return GpsStatus.create(gnssStatus, 0);
    }

    /** Sends a satellite-status event with usedInFix of the given satellites in fix. */
    public void sendSatellites(int total, int usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < total; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < usedInFix, false, 0f, false, 0f);
        }
        gnssStatus = builder.build();
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
