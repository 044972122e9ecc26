/*
 * Stand-in for the Baidu map SDK's Projection: converts between map points and MapView pixels for
 * one map status, with the status target at the view's centre and 256 * 2^zoom pixels per 360
 * degrees on both axes (a flat projection, enough for placing and hitting points).
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final MapStatus status;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    /**
     * At zoom 12: 256 * 4096 / 360 ≈ 2912.7 pixels per degree on both axes; the SDK's Mercator
     * projection stretches latitude instead.
     */
    private double pixelsPerDegree() {
        return 256.0 * Math.pow(2, status.zoom) / 360.0;
    }

    public Point toScreenLocation(LatLng point) {
        double scale = pixelsPerDegree();
        int x = (int) Math.round(width / 2.0 + (point.longitude - status.target.longitude) * scale);
        int y = (int) Math.round(height / 2.0 - (point.latitude - status.target.latitude) * scale);
        return new Point(x, y);
    }

    LatLng fromScreenLocation(float x, float y) {
        double scale = pixelsPerDegree();
        return new LatLng(status.target.latitude - (y - height / 2.0) / scale,
                status.target.longitude + (x - width / 2.0) / scale);
    }
}
