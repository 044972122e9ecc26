/*
 * Reads a start point and an end point from intent extras and starts a Baidu driving route search
 * between them, then a reverse geocode of the start point. Any missing extra reads as 0, which
 * gives a coordinate of 0. No layout is set, and the results are delivered to the listener
 * callbacks below.
 */
package cn.pelledor.ui.map;

import android.content.Intent;
import android.os.Bundle;

import cn.pelledor.base.BaseActivity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

public class GoMapActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		// The extras are read in this order: st_lat, st_lng, end_lat, end_lng.
		Intent it = getIntent();

		Double st_lat = it.getDoubleExtra("st_lat", 0);
		Double st_lng = it.getDoubleExtra("st_lng", 0);

		LatLng st = new LatLng(st_lat, st_lng);

		Double end_lat = it.getDoubleExtra("end_lat", 0);
		Double end_lng = it.getDoubleExtra("end_lng", 0);
		LatLng end = new LatLng(end_lat, end_lng);

		routeSearch = RoutePlanSearch.newInstance();
		// listener is a field initializer, so it is set before onCreate runs and is never null
		// here.
		routeSearch.setOnGetRoutePlanResultListener(listener);
		
		PlanNode stNode = PlanNode.withLocation(st);
		PlanNode enNode = PlanNode.withLocation(end);
		// The search is asynchronous, and its result arrives at onGetDrivingRouteResult.
		routeSearch.drivingSearch((new DrivingRoutePlanOption())
				.from(stNode)
				.to(enNode));
		GeoCoder geoCoder = GeoCoder.newInstance();
		ReverseGeoCodeOption op =new ReverseGeoCodeOption();
		op.location(st);
		geoCoder.reverseGeoCode(op);
		// The geocode listener is attached after the reverseGeoCode call has been issued.
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
				
			}
			
			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0) {
				
			}
		});
	}

	/**
	 * This holds the route search instance made in init.
	 */
	RoutePlanSearch routeSearch;

	public OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult arg0) {

		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult arg0) {

		}
	};
}
