/*
 * Callback that receives an AMapLocation through onLastPoint.
 */
package com.bellelin.amaplocation;

import com.amap.api.location.AMapLocation;

public interface TraceUpdater {
    void onLastPoint(AMapLocation location);
}
