/*
 * Stand-in for the Baidu location SDK's LocationClient: the device position comes from system
 * properties location.lat (default 23.354), location.lng (default 116.682) and location.city
 * (default "汕头市", the SDK's form with "市"; an empty value gives no city). Each start() and each
 * requestLocation() while started posts one fix to the registered listeners on the main looper;
 * there is no repeating timer (the option's scan span is kept but not used). stop() drops pending
 * fixes.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    /**
     * The context is ignored in this stub.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        postFix();
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Returns 0 when a fix was requested, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        postFix();
        return 0;
    }

    private void postFix() {
        handler.post(() -> {
            BDLocation location = currentLocation();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                if (!started) {
                    return;
                }
                listener.onReceiveLocation(location);
            }
        });
    }

    private static BDLocation currentLocation() {
        double lat = Double.parseDouble(System.getProperty("location.lat", "23.354"));
        double lng = Double.parseDouble(System.getProperty("location.lng", "116.682"));
        String city = System.getProperty("location.city", "汕头市");
        // The radius is always 10 in this stub, where the SDK reports each position's own
        // accuracy.
        return new BDLocation(lat, lng, 10.0f, city.isEmpty() ? null : city);
    }
}
