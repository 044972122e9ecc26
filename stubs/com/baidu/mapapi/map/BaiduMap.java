/*
 * Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, map status, info window,
 * my-location data and listeners that the app sets; nothing is drawn except the info window's
 * view, which MapView shows as a child. setMapStatus/animateMapStatus change the status at once
 * and call OnMapStatusChangeListener start/change/finish on the main looper. Taps on the MapView
 * reach the my-location, marker and map click listeners; drags move a draggable marker or pan.
 * The first centre is the device position (system properties location.lat/location.lng, defaults
 * 23.354/116.682, as LocationClient), zoom 12. getOverlays() is for tests only: the app has no
 * other way to show its markers.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    InfoWindow infoWindow;
    private OnMapStatusChangeListener mapStatusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    OnMarkerDragListener markerDragListener;
    private OnMyLocationClickListener myLocationClickListener;

    BaiduMap(MapView view) {
        this.view = view;
        double lat = Double.parseDouble(System.getProperty("location.lat", "23.354"));
        double lng = Double.parseDouble(System.getProperty("location.lng", "116.682"));
        status = new MapStatus(new LatLng(lat, lng), 12f);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** For tests: the overlays now on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(overlays));
    }

    public void clear() {
        overlays.clear();
        hideInfoWindow();
    }

    public void setMapStatus(MapStatusUpdate update) {
        final MapStatus changed = update.applyTo(status);
        status = changed;
        view.requestLayout();
        // Unlike the SDK, which reports start, change and finish as a move runs, this stub calls
        // all three back to back with the final status, after the status has already changed.
        handler.post(() -> {
            OnMapStatusChangeListener listener = mapStatusChangeListener;
            if (listener != null) {
                listener.onMapStatusChangeStart(changed);
                listener.onMapStatusChange(changed);
                listener.onMapStatusChangeFinish(changed);
            }
        });
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(status, view.getWidth(), view.getHeight());
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        View content = window.content != null ? window.content.view : null;
        if (content != null && window.listener != null) {
            content.setOnClickListener(v -> window.listener.onInfoWindowClick());
        }
        view.setInfoView(content);
    }

    public void hideInfoWindow() {
        infoWindow = null;
        view.setInfoView(null);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    /** A tap at view pixel (x, y): the my-location point first, then the top marker, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        if (myLocationEnabled && myLocationData != null && myLocationClickListener != null
                && near(projection.toScreenLocation(new LatLng(myLocationData.latitude, myLocationData.longitude)), x, y)) {
            myLocationClickListener.onMyLocationClick();
            return;
        }
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    /** The marker under view pixel (x, y) with the highest z-index (the later one on a tie). */
    Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        Marker top = null;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (marker.getPosition() != null && near(projection.toScreenLocation(marker.getPosition()), x, y)
                        && (top == null || marker.zIndex >= top.zIndex)) {
                    top = marker;
                }
            }
        }
        return top;
    }

    private boolean near(Point point, float x, float y) {
        // In this stub any point within a fixed 24 dp of the position counts as a hit, whatever
        // the icon, where the SDK tests against the drawn icon.
        float radius = 24 * view.getResources().getDisplayMetrics().density;
        return Math.hypot(point.x - x, point.y - y) <= radius;
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        /**
         * Never called in this stub, which has no points of interest.
         */
        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }
}
