/*
 * Stand-in for the Baidu map sample code's OverlayManager: adds a set of overlays to a BaiduMap,
 * removes them again and centres the map on the middle of their markers.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager {
    private final BaiduMap baiduMap;
    private final List<Overlay> overlays = new ArrayList<>();

    public OverlayManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    public void addToMap() {
        for (OverlayOptions options : getOverlayOptions()) {
            overlays.add(baiduMap.addOverlay(options));
        }
    }

    public void removeFromMap() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        overlays.clear();
    }

    public void zoomToSpan() {
        double lat = 0;
        double lng = 0;
        int count = 0;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null) {
                lat += ((Marker) overlay).getPosition().latitude;
                lng += ((Marker) overlay).getPosition().longitude;
                count++;
            }
        }
        // Only the centre moves, to the markers' mean, e.g. (23.0, 116.0) and (24.0, 117.0) give
        // (23.5, 116.5); the sample code also sets the zoom to fit them all.
        if (count > 0) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(lat / count, lng / count)));
        }
    }
}
