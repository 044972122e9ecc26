/*
 * Shows one charging station, passed in as a serialized StationInfo extra, on a Baidu map and
 * draws a driving route to it from the device's position. initView reads the station, sets the
 * zoom, and calls initOverlay to place the marker, the tap-to-show info window and the
 * RoutePlanSearch. Each onResume starts a fresh LocationClient through locationMe. Its first
 * non-null fix centres the map and calls connectToLine, whose result comes back in
 * onGetDrivingRouteResult and is drawn as an overlay. startMap is the entry point that packs the
 * station under the same key initView reads.
 */
package cn.pelledor.ui.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.util.DensityUtil;
import cn.pelledor.util.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

public class StationMapActivity extends BaseActivity implements View.OnClickListener, OnGetRoutePlanResultListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Station marker bitmap built in initOverlay and recycled in onDestroy.
	 */
	BitmapDescriptor markIcon = null;
	RoutePlanSearch mSearch = null;
	private LatLng destLatLng;
	private InfoWindow mInfoWindow;
	/**
	 * Intent extra key that startMap writes and initView reads, so both must use this field.
	 */
	private static String CODE_MAP = "station";
	StationInfo minfo;
	LocationClient mLocClient;
	/**
	 * One listener instance, registered on every LocationClient that locationMe creates.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	BitmapDescriptor mCurrentMarker;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Holds the route currently drawn so the next driving result can remove it before adding its
	 * own.
	 */
	OverlayManager routeOverlay = null;
	DrivingRouteLine route;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statiion_map);
		initView();
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		// Station data from the launching intent; initOverlay skips the marker, search setup and
		// route when this is null.
		minfo = (StationInfo) getIntent().getSerializableExtra(CODE_MAP);
		((ImageView) findViewById(R.id.include_more_iv)).setImageResource(R.drawable.icon_share_location);
		findViewById(R.id.include_more_iv).setOnClickListener(this);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText(minfo.fname);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// The zoom is applied first, and initOverlay then only moves the centre, so the station
		// opens at level 14.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);
		initOverlay();
	}

	public void initOverlay() {
		if (minfo != null) {
			destLatLng = new LatLng(minfo.fmap_lat, minfo.fmap_lng);
			int res;
			// A ftype of exactly 2 selects the "none" marker icon; every other value selects the
			// "has" icon.
			if (minfo.ftype == 2) {
				res = R.drawable.icon_none_map_mark;
			} else {
				res = R.drawable.icon_has_map_mark;
			}
			markIcon = BitmapDescriptorFactory.fromResource(res);
			OverlayOptions markerOptions = new MarkerOptions().position(destLatLng).icon(markIcon).zIndex(19).draggable(false);
			mBaiduMap.addOverlay(markerOptions);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(destLatLng);
			mBaiduMap.setMapStatus(u);
			if (minfo != null) {
				mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// The tip view is inflated fresh on each marker tap and turned into a
						// bitmap, so it always shows the current minfo.
						View vs = LayoutInflater.from(StationMapActivity.this).inflate(R.layout.view_mapinfo_tip,
								null);
						TextView titleTv = ((TextView) vs.findViewById(R.id.tv_map_title));
						titleTv.setText(minfo.fname);
						TextView contentTv = ((TextView) vs.findViewById(R.id.tv_map_content));
						// Both a null address and the literal text "null" fall back to the
						// placeholder text.
						if (minfo.faddr != null && !"null".equals(minfo.faddr))
							contentTv.setText(minfo.faddr);
						else
							contentTv.setText("暂无地址");
						InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick() {
								mBaiduMap.hideInfoWindow();
							}
						};
						LatLng sll = marker.getPosition();
						// The negative y offset of 42 dp, converted to pixels, lifts the window
						// above the marker point; tapping the window hides it again.
						mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(vs), sll,
								-DensityUtil.dip2px(42), listener);
						mBaiduMap.showInfoWindow(mInfoWindow);
						return false;
					}
				});
			}
			// The search is created here only when a station exists; connectToLine relies on it
			// being set.
			mSearch = RoutePlanSearch.newInstance();
			mSearch.setOnGetRoutePlanResultListener(this);
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		// onResume starts a new client, so this one must not keep reporting.
		mLocClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		// Every resume builds a new LocationClient and asks for a new fix, which leads to a new
		// route search.
		locationMe();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The marker bitmap is recycled only after the map view that uses it has been destroyed.
		mMapView.onDestroy();
		super.onDestroy();
		if (markIcon != null)
			markIcon.recycle();
	}

	/**
	 * Launches this screen for a station, storing it under CODE_MAP for initView to read.
	 */
	public static void startMap(Context c, StationInfo station) {
		Intent it = new Intent(c, StationMapActivity.class);
		it.putExtra(CODE_MAP, station);
		c.startActivity(it);
	}

	/**
	 * Turns on the my-location layer with the custom marker, then configures and starts a
	 * GPS-enabled client in bd09ll coordinates, the same system used by the map and route search.
	 */
	private void locationMe() {
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.location_marker);
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms scan span asks for repeated fixes, but the listener stops the client after the
		// first non-null one, so each resume yields one fix.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();
		mBaiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			@Override
			public boolean onMyLocationClick() {
				return false;
			}
		});
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Stopping here limits each resume to a single route search.
			mLocClient.stop();
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			// The animated move and the immediate setMapStatus both target the same centre; the
			// route's zoomToSpan later reframes the view.
			mBaiduMap.animateMapStatus(u);
			mBaiduMap.setMapStatus(u);
			if (ll != null) {
				connectToLine(ll, destLatLng);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Plans a driving route from the given position to the station; the answer arrives
	 * asynchronously in onGetDrivingRouteResult.
	 */
	private void connectToLine(LatLng mylat, LatLng latLng) {
		PlanNode stNode = PlanNode.withLocation(mylat);
		PlanNode endNode = PlanNode.withLocation(latLng);
		mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(endNode));
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.include_back:
			finish();
			break;
		case R.id.include_more_iv:
			try{
			// Builds a geo URI for other map apps, e.g. latitude 30.5 and longitude 114.3 give
			// "geo:30.5,114.3". If no app handles it, startActivity throws and the toast is shown.
			Uri mUri = Uri.parse("geo:" + destLatLng.latitude + "," + destLatLng.longitude);  
            Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);  
            startActivity(mIntent);  }
			catch(Exception e){
				ToastUtil.showShort("请检查是否安装了地图应用");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// A null result or any error code, including an ambiguous address, shows the not-found
		// toast and returns, so only NO_ERROR gets past here.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(StationMapActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Only the first route line is kept and drawn.
			route = result.getRouteLines().get(0);
			// A new fix after a resume searches again; its route replaces the one drawn before.
			if (routeOverlay != null) {
				routeOverlay.removeFromMap();
			}
			DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
			routeOverlay = overlay;
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			// Fits the camera to the whole route, overriding the centring done on the location
			// fix.
			overlay.zoomToSpan();
		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
	}

}
