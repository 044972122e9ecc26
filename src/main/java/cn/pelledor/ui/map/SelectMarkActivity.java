/*
 * Lets the user choose a map point for a station and send it back to the caller. A station passed
 * under the "station" extra (see startMap) sets the first marker; tapping the map or dragging the
 * marker moves that one marker and writes its coordinates into sinfo, creating sinfo if needed.
 * With no station passed, the map centers on the device's location. A location client reports
 * fixes to MyLocationListenner, which centers the map once and stops the client on the next fix.
 * Tapping the done button puts sinfo into the launching intent and finishes with RESULT_OK.
 */
package cn.pelledor.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.StationInfo;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * 选择点标志
 */

public class SelectMarkActivity extends BaseActivity implements View.OnClickListener {

	private MapView mv;
	private BaiduMap mBaiduMap;

	Intent it;

	/**
	 * This is the current marker position. It is null until a station is passed or the user taps
	 * or drags.
	 */
	LatLng latlng;
	/**
	 * overlayOptions and marker are both set once a marker exists; the click and drag handlers
	 * check them to choose between moving the marker and making a new one.
	 */
	OverlayOptions overlayOptions = null;
	Marker marker = null;
	BitmapDescriptor mIconMarker = null;
	BitmapDescriptor bdA=null;
	private InfoWindow mInfoWindow;
	StationInfo sinfo;
	/**
	 * startMap uses the literal "station", which must stay equal to this key.
	 */
	public static final String CODE_MAP="station";
	/**
	 * This becomes true after the first fix has centered the map, and nothing shown sets it back
	 * to false.
	 */
	boolean isLocation = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark_sigle);
		initView();
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);

		it = getIntent();
		sinfo = (StationInfo) it.getSerializableExtra(CODE_MAP);
		if (sinfo != null) {
			latlng = new LatLng(sinfo.fmap_lat, sinfo.fmap_lng);
		}

		((TextView) findViewById(R.id.include_more)).setText("完成");
		findViewById(R.id.include_more).setOnClickListener(this);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("地图标注");

		initMap();

	}

	private void initMap() {
		mIconMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.maps);
		mv = (MapView) findViewById(R.id.markmapView);

		mBaiduMap = mv.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// This first client exists so that locationMe can call stop() on a client that is not
		// null; locationMe then replaces it.
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		// The higher index is removed first, so removing child 2 does not shift the index of child
		// 1.
		mv.removeViewAt(2);
		mv.removeViewAt(1);
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo((float) 18.0);
		mBaiduMap.setMapStatus(msu);
		mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker arg0) {

			}
			
			@Override
			public void onMarkerDragEnd(Marker arg0) {
			}
			
			@Override
			public void onMarkerDrag(Marker arg0) {
				if(arg0!=null){
					// The marker's own position is copied into latlng and into sinfo, so the
					// result always follows the drag.
					latlng=arg0.getPosition();
					
					if (sinfo == null) {
						sinfo = new StationInfo();
					}
					if(latlng!=null){
						sinfo.fmap_lat=latlng.latitude;
						sinfo.fmap_lng=latlng.longitude;
					}
					
					if (overlayOptions != null && marker != null) {
						if (marker != null) {
							marker.setPosition(arg0.getPosition());
						}
					} else {
						// clear() removes every overlay before the new marker is added, which
						// keeps at most one marker on the map.
						mBaiduMap.clear();
						overlayOptions = new MarkerOptions().position(latlng)
								.icon(mIconMarker).zIndex(18);
						marker = (Marker) mBaiduMap.addOverlay(overlayOptions);
						marker.setDraggable(true);
					}
				}
			}
		});
	
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
			
			@Override
			public void onMapClick(LatLng mlatLng) {
				latlng=mlatLng;
				if (sinfo == null) {
					sinfo = new StationInfo();
				}
				if(latlng!=null){
					sinfo.fmap_lat=latlng.latitude;
					sinfo.fmap_lng=latlng.longitude;
				}
				
				if (overlayOptions != null && marker != null) {
					if (marker != null) {
						// Once a marker exists, a tap moves it instead of adding another.
						marker.setPosition(latlng);
					}
				} else {
					mBaiduMap.clear();
					overlayOptions = new MarkerOptions().position(latlng)
							.icon(mIconMarker).zIndex(18);
					marker = (Marker) mBaiduMap.addOverlay(overlayOptions);
					marker.setDraggable(true);
				}
			
			}
		});

		// A passed station centers the map and places a draggable marker; with none, the map
		// centers on the device's location.
		if (sinfo != null&&latlng!=null) {
			
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latlng);
			mBaiduMap.animateMapStatus(u);
			mBaiduMap.setMapStatus(u);
			
			overlayOptions = new MarkerOptions().position(latlng)
					.icon(mIconMarker).zIndex(18);
			marker = (Marker) mBaiduMap.addOverlay(overlayOptions);
			marker.setDraggable(true);
			
		}else{
			
			locationMe();
		}

	}

	@Override
	protected void onPause() {
		mv.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mv.onResume();
		// This runs after onCreate as well, so on first start the client from initMap's locationMe
		// is stopped here and replaced.
		locationMe();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mv.onDestroy();
		super.onDestroy();
		if(bdA!=null){
			bdA.recycle();
		}
	}
	public static void startMap(Activity c,StationInfo station,int code){
		Intent it=new Intent(c,SelectMarkActivity.class);
		it.putExtra("station", station);
		c.startActivityForResult(it, code);
	}

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	BitmapDescriptor mCurrentMarker;
	private MyLocationConfiguration.LocationMode mCurrentMode;// 定位类型

	private void locationMe() {
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		// onCreate and onResume both get here: the earlier client is stopped before it is replaced.
		mLocClient.stop();
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		mCurrentMarker = BitmapDescriptorFactory.fromResource(
				R.drawable.location_marker);
		mCurrentMode = com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap
				.setMyLocationConfigeration(new com.baidu.mapapi.map.MyLocationConfiguration(
						mCurrentMode, true, mCurrentMarker));

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();

		mBaiduMap
				.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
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

			// The first fix centers the map on the device. Once isLocation is true, every later
			// fix, including one from a client restarted in onResume, stops the client.
			if (!isLocation) {

				com.baidu.mapapi.map.MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();

				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				mBaiduMap.setMapStatus(u);
				if (ll != null) {
					isLocation = true;
					// 已有标注点时回到标注点
					if (latlng != null) {
						u = MapStatusUpdateFactory.newLatLng(latlng);
						mBaiduMap.animateMapStatus(u);
						mBaiduMap.setMapStatus(u);
					}
				}

			} else {
				mLocClient.stop();
			}

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.include_back:
			finish();
			break;
			
		case R.id.include_more:
			//返回数据			
			it.putExtra("station", sinfo);
			setResult(Activity.RESULT_OK, it);			
			finish();
			break;
		}
	}
}
