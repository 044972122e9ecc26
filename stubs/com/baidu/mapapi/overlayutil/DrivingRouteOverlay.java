/*
 * Stand-in for the Baidu map sample code's DrivingRouteOverlay: shows a driving route as one
 * marker at each end (no polyline is drawn).
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
    private DrivingRouteLine route;

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(DrivingRouteLine route) {
        this.route = route;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> options = new ArrayList<>();
        if (route != null) {
            // These markers get no icon, where the sample code gives the ends their own icons and
            // marks each step.
            options.add(new MarkerOptions().position(route.getStartLocation()));
            options.add(new MarkerOptions().position(route.getEndLocation()));
        }
        return options;
    }
}
