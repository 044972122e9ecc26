/*
 * Lets the user create or edit a charging-station mark through a form (name, pile count, price,
 * phone, type, description) and a map showing the chosen point. A StationInfo passed under the
 * "mark" extra switches to edit mode, centres the map on its stored point and fetches the full
 * record, whose response fills the form through initData. Without that extra, the map follows the
 * device through the location client. Tapping the map opens SelectMarkActivity, whose result
 * replaces the point and marker. The submit button checks the point and name and sends an add or
 * update request, and every reply lands in onSuccessful, keyed by token.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.SigleMark;
import cn.pelledor.ui.common.indexlistview.ClearEditText;
import cn.pelledor.ui.map.SelectMarkActivity;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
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

import java.util.ArrayList;

public class ChargMarkActivity extends BaseActivity implements View.OnClickListener,
		UICallBack {
	ClearEditText staNameEt;
	ClearEditText staNumEt;
	ClearEditText priceEt;
	ClearEditText telEt;
	TextView typeTv;
	EditText staAboutEt;
	String staName;
	String staAbout;
	/**
	 * Request tokens handed to the HTTP manager and echoed back in onSuccessful, which branches on
	 * them; add and update both use TOKEN_ADD_MARK.
	 */
	private static final int TOKEN_ADD_MARK = 35;
	private static final int TOKEN_GET_MARK = 69;
	Dialog popupDialog;
	MapView mv;
	private BaiduMap mBaiduMap;
	BitmapDescriptor mCurrentMarker;
	/**
	 * Station being edited or most recently picked; replaced by the fetched record in onSuccessful
	 * and by the map picker result in onActivityResult.
	 */
	StationInfo sinfo;
	LocationClient mLocClient;
	/**
	 * Point the mark will be saved at; null until an edit record or a picker result supplies one,
	 * and submit is refused while it is null.
	 */
	LatLng latlng;
	/**
	 * 1 when the activity was opened with a station to edit, else 0; set only in initView, so a
	 * station picked later on the map does not turn an add into an update.
	 */
	int editMode = 0;
	/**
	 * Type code sent with the mark: 0 until a type is chosen, then 1 to 3 from the type dialog or
	 * the fetched record's ftype.
	 */
	private int selected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marks);
		initView();
	}

	private void initView() {
		sinfo = (StationInfo) getIntent().getSerializableExtra("mark");
		if (sinfo != null) {
			editMode = 1;
		} else
			editMode = 0;

		findViewById(R.id.include_back).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("站点标注");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		staNameEt = (ClearEditText) findViewById(R.id.et_sta_name);
		staNumEt = (ClearEditText) findViewById(R.id.et_sta_num);
		priceEt = (ClearEditText) findViewById(R.id.et_sta_price);
		telEt = (ClearEditText) findViewById(R.id.et_sta_tel);
		typeTv = (TextView) findViewById(R.id.et_sta_type);
		typeTv.setOnClickListener(this);
		findViewById(R.id.tv_mark).setOnClickListener(this);
		staAboutEt = (EditText) findViewById(R.id.et_sta_about);
		// Fills name, description and point from the passed station right away, before the fetched
		// record arrives, so that initMap can draw the marker.
		if (sinfo != null) {
			staName = sinfo.fname;
			staAbout = sinfo.about;
			latlng = new LatLng(sinfo.fmap_lat, sinfo.fmap_lng);

			staNameEt.setText(staName);
			staAboutEt.setText(staAbout);
		}
		// initMap must run after latlng is set above, since it uses latlng to choose between
		// drawing that point and starting location tracking.
		initMap();
		getMark();
	}

	/**
	 * Copies a fetched station into the form and type state; a zero pile count or price leaves a
	 * hint instead of text, e.g. ftotal 0 shows the pile-count hint while ftotal 4 shows "4".
	 */
	private void initData(StationInfo info) {
		if (info != null) {
			staNameEt.setText(info.fname + "");
			selected = info.ftype;
			if (info.ftotal > 0) {
				staNumEt.setText(info.ftotal + "");
			} else {
				staNumEt.setHint("请输入桩数");
			}
			if (!StringUtil.isEmptyString(info.fprice)) {
				// Stays -1 when parsing fails; 0 also falls back to the hint, while "0.5" is shown.
				double price = -1;
				try {
					price = Double.parseDouble(info.fprice);
				} catch (Exception e) {
				}
				if (price != -1) {
					if (price > 0) {
						priceEt.setText(info.fprice + "");
					} else {
						priceEt.setHint("请输入价格");
					}
				} else
					priceEt.setHint("请输入价格");

			}
			if (!StringUtil.isEmptyString(info.fphone)) {
				telEt.setText(info.fphone + "");
			}
			if (!StringUtil.isEmptyString(info.about)) {
				staAboutEt.setText(info.about + "");
			}
			typeTv.setText(info.getType() + "");
		}
	}

	private void initMap() {
		// The marker icon is loaded before refreshMap can run, because refreshMap draws with it.
		mIconMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.maps);
		mv = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mv.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);

		// Removes two child views of the map view; index 2 goes first so that its removal does not
		// shift the view at index 1.
		mv.removeViewAt(2);
		mv.removeViewAt(1);
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
		mBaiduMap.setMapStatus(msu);
		BaiduMap.OnMapClickListener listener = new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng mlatLng) {
				// Any tap on the map opens the picker with the current station (null in add mode);
				// its result returns to onActivityResult under request code 45.
				SelectMarkActivity.startMap(ChargMarkActivity.this, sinfo, 45);
			}
		};
		// 设置地图点击（单击）监听

		mBaiduMap.setOnMapClickListener(listener);
		if (sinfo != null && latlng != null) {
			refreshMap();
		} else {
			locationMe();
		}

	}

	/**
	 * Centres the map on latlng and adds one non-draggable marker there; callers clear the map
	 * first when replacing the point, since each call adds another overlay.
	 */
	private void refreshMap() {
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latlng);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.setMapStatus(u);
		overlayOptions = new MarkerOptions().position(latlng)
				.icon(mIconMarker).zIndex(18);
		marker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
		marker.setDraggable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			this.finish();
			break;
		case R.id.et_sta_type:
			showTypeDialog();
			break;
		// Only the point and the station name are required; pile count, price and phone may be
		// empty and are sent as typed.
		case R.id.tv_mark:
			if (latlng == null) {
				ToastUtil.showShort("没有标注位置咯！");
			} else {
				staName = staNameEt.getText().toString();
				if (staName == null || "".equals(staName)) {
					ToastUtil.showShort("没有填写站点名！");
				} else {
					String staNum = staNumEt.getText().toString();
					String price = priceEt.getText().toString();
					String tel = telEt.getText().toString();
					staAbout = staAboutEt.getText().toString();
					// selected is sent as it stands, so a mark submitted before any type is chosen
					// carries type 0.
					commit(tel, price, selected, staNum);
				}
			}
			break;
		case R.id.item_cancel:
			if (popupDialog != null) {
				popupDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	private void showTypeDialog() {
		View vs = LayoutInflater.from(this).inflate(R.layout.dialog_range, null);
		ListView lvs = (ListView) vs.findViewById(R.id.rang_list);
		vs.findViewById(R.id.item_cancel).setOnClickListener(this);
		ArrayList<String> typeList = new ArrayList<String>();
		typeList.add("支持快充");
		typeList.add("支持慢充");
		typeList.add("支持快充和慢充");
		ArrayAdapter<String> ada = new ArrayAdapter<String>(this,
				R.layout.item_select, typeList);
		lvs.setAdapter(ada);
		lvs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's id equals the list position, so entries 0 to 2 map to type codes 1
				// to 3; e.g. tapping the third entry sets selected to 3 and shows the combined
				// label.
				int pos = (int) id;
				popupDialog.dismiss();
				selected = pos + 1;
				if (typeTv != null) {
					switch (selected) {
					case 0:
						typeTv.setText("请选择桩类型");
						break;
					case 1:
						typeTv.setText("支持快充");
						break;
					case 2:
						typeTv.setText("支持慢充");
						break;
					case 3:
						typeTv.setText("支持快充和慢充");
						break;
					default:
						break;
					}
				}
			}
		});

		// popupDialog is assigned only here; both an item tap and the cancel button dismiss it.
		popupDialog = OptionDialog.showMenu(this, vs);
	}

	/**
	 * Fetches the full record only in edit mode; the response is handled under TOKEN_GET_MARK.
	 */
	private void getMark() {
		if (sinfo != null) {
			GApp.instance().getWtHttpManager().getMark(this, sinfo.fid, TOKEN_GET_MARK);
		}

	}

	/**
	 * Builds the request body from the form; name and description come from staName and staAbout,
	 * which onClick reads just before calling.
	 */
	private void commit(String tel, String price, int type, String num) {

		StationInfo info = new StationInfo();
		info.about = staAbout;
		info.station_name = staName;
		info.fphone = tel;
		info.ftype = type;
		info.fprice = price;
		try {
			// A blank or non-numeric pile count, e.g. "" or "3a", throws and is sent as 0.
			info.ftotal = Integer.parseInt(num);
		} catch (Exception e) {
			info.ftotal = 0;
		}
		if(latlng == null){
			ToastUtil.showShort("标注出错！");
		}else{
			info.fmap_lng = latlng.longitude;
			info.fmap_lat = latlng.latitude;
			showProgressDialog("稍等...");
			// Update and add share TOKEN_ADD_MARK, so onSuccessful tells them apart only through
			// editMode.
			if (editMode == 1) {
				// Updates reuse the id in sinfo, which by now may be the fetched record or the
				// picker result.
				info.fid = sinfo.fid;
				GApp.instance().getWtHttpManager().updateMark(this, info, TOKEN_ADD_MARK);
			} else {
				GApp.instance().getWtHttpManager().addMark(this, info, TOKEN_ADD_MARK);
			}
		}
	}

	/**
	 * 定位
	 */
	private void locationMe() {
		// Shows the device position with a marker icon and polls the location client every 1000 ms
		// in bd09ll coordinates; MyLocationListenner stops the client again soon after the first
		// fix.
		mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.location_marker);
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode,
				true, mCurrentMarker));
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();
		BaiduMap.OnMyLocationClickListener listener = new BaiduMap.OnMyLocationClickListener() {
			@Override
			public boolean onMyLocationClick() {
				return false;
			}
		};

		mBaiduMap.setOnMyLocationClickListener(listener);
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		// Success on add or update returns RESULT_OK to the caller and closes the screen; a
		// failure shows the server message, and code -2 also opens login under request code 33.
		if (token == TOKEN_ADD_MARK) {
			if (resultData != null) {
				if (resultData.isSuccess()) {
					if (editMode == 1)
						ToastUtil.showShort("修改成功！");
					else
						ToastUtil.showShort("标注成功！");
					setResult(RESULT_OK);
					finish();
				} else {
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this, 33);
					}
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		} else if (token == TOKEN_GET_MARK) {
			// The fetched record replaces sinfo and refills the form, but latlng and the marker
			// keep the values from the passed station.
			if (resultData != null && resultData.isSuccess()) {
				SigleMark parser = (SigleMark) resultData.inflater();
				parser.parser(resultData.getDataStr());
				StationInfo minfo = parser.info;
				if (minfo != null) {
					sinfo = minfo;
					initData(minfo);
				}

			}

		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("网络故障");
	}

	/**
	 * Opens this screen for a result: a null sinfo adds a new mark, a station edits that one.
	 */
	public static void startActivity(Activity activity, StationInfo sinfo,
			int code) {
		Intent it = new Intent(activity, ChargMarkActivity.class);
		it.putExtra("mark", sinfo);
		activity.startActivityForResult(it, code);
	}

	Marker marker = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		// A returned station replaces sinfo and the point, and the map is cleared first so only
		// the new marker remains; a null station leaves everything unchanged.
		if (requestCode == 45) {
			if (resultCode == RESULT_OK) {
				sinfo = (StationInfo) it.getSerializableExtra("station");
				if (sinfo != null) {
					if (mBaiduMap != null) {
						mBaiduMap.clear();
					}
					latlng = new LatLng(sinfo.fmap_lat, sinfo.fmap_lng);
					refreshMap();
				}
			}
		}
	}

	BitmapDescriptor mIconMarker = null;
	OverlayOptions overlayOptions = null;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Registered with the location client in initMap.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Set after the first fix, so the map is centred on the device only once.
	 */
	boolean isLocation = false;

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The first fix sets the location data and centres the map; the next callback stops
			// the client and drops the listener reference.
			if (location == null || mv == null) {
				return;
			}
			if (!isLocation) {// 如果是第一次加载地图，移动到当前位置
				MyLocationData locData = new MyLocationData.Builder()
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
				}
			} else {
				mLocClient.stop();
				myListener = null;
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
