/* Stand-in for the Baidu map SDK's MyLocationConfiguration: how the my-location point is drawn (kept, not drawn). */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    final LocationMode mode;
    final boolean enableDirection;
    final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.mode = mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    public enum LocationMode {
        /**
         * Only NORMAL exists in this stub; the SDK also has FOLLOWING and COMPASS.
         */
        NORMAL
    }
}
