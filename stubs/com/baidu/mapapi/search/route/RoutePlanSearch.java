/*
 * Stand-in for the Baidu search SDK's RoutePlanSearch: drivingSearch answers, on the main looper,
 * with NO_ERROR and one DrivingRouteLine from the start node to the end node (RESULT_NOT_FOUND
 * and no lines when a node or its point is missing).
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.util.Collections;

/**
 * Unlike the SDK, which plans the route through Baidu's service, no search is made here: the one
 * line is just the two given points.
 */
public class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result;
        if (option.from == null || option.from.location == null || option.to == null || option.to.location == null) {
            result = new DrivingRouteResult(ERRORNO.RESULT_NOT_FOUND, Collections.<DrivingRouteLine>emptyList());
        } else {
            result = new DrivingRouteResult(ERRORNO.NO_ERROR,
                    Collections.singletonList(new DrivingRouteLine(option.from.location, option.to.location)));
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }
}
