/*
 * Shows charging stations either as markers on a map or as a paged pull-to-refresh list, with
 * city, range, sort, keyword and station-type filters held in fields that every request reads.
 * Each user action changes those fields and then calls httpGetChargeMap or httpGetChargeList,
 * which send an asynchronous request tagged with token 25 or 23. onSuccessful and onNetError
 * dispatch on that token to draw markers or fill the list. currentMode decides which of the two
 * paths a reload takes, and it makes the list's refresh callbacks do nothing while the map is
 * shown. Two location clients feed in: one resolves the city on first launch and stores it with
 * its coordinates in preferences, and the other centres the map on the user when asked.
 */
package cn.pelledor.ui.charge;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ChargeStationParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.Utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;

/**
 * 所有充电站信息列表
 */
public class ChargeStationListActivity extends BaseActivity implements View.OnClickListener, UICallBack, AdapterView.OnItemClickListener {

    int hasMap = 0;
    /**
     * Rows backing the list adapter; list responses append to it, clearing it first only for page
     * 1 in list mode, and both item-click paths index straight into it.
     */
    ArrayList<StationInfo> data = new ArrayList<StationInfo>();
    /**
     * 百度地图相关
     */
    private BaiduMap mBaiduMap;
    ArrayList<StationInfo> mapData = null;
    /**
     * Rows per list request. A response with exactly this many rows is taken to mean another page
     * may follow, so load-more stays enabled and page advances.
     */
    private static int PAGE_SIZE = 15;


    View allView;

    ImageView scanBigIv, scanSmallIv;
    TextView rangeTv, sortTv, cityTv;
    MapView mv;
    PullToRefreshListView lv;
    ChargeStationAdapter adapter;
    /**
     * Becomes true once the first-launch location client reports a city; init starts that client
     * only while this is false.
     */
    private boolean isLocation = false;


    private int currentMode = 0; // 记录当前模式：1地图 0列表

    /**
     * Next list page to request, starting at 1. It advances only after a full page arrives, and
     * every filter change, search or city change resets it to 1.
     */
    private int page = 1;
    //城市ID
    private int cityId = 0;
    //城市名称
    private String cityName = "深圳";
    //英文拼音城市
    private String cityNameEn = "shenzhen";
    //关键字，用于模糊搜索地址
    private String keyword = "";
    //列表首页所用的关键字，加载更多时沿用
    private String listKeyword = "";
    //站点类型筛选：空为全部，1支持在线支付，1|3已认证，2未认证
    private String staType = "";
    //搜索结果最大距离
    private int dist = 0;
    //排序方式
    private int sort = 1;
    //经度
    private double lng = 116.722613;
    //纬度
    private double lat = 23.38084;

    /**
     * Centre of the last finished map change.
     */
    double lastLat = 0, lastLng = 0;


    /**
     * Header button that toggles between map and list; showMap and showList swap its label and
     * icon to name the mode it switches to.
     */
    TextView rightTv;

    /**
     * Listener for mLocClient, the client that locationMe starts to put the user's own position on
     * the map.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    BitmapDescriptor bdGround = BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher);
    /**
     * Client used only by init when no city is saved; its DBMyLocationListener stops it after the
     * first fix that carries a city.
     */
    LocationClient mLocationClient;
    EditText searchEt;
    InfoWindow mInfoWindow;
    /**
     * Second client, driven by locationMe with a one-second scan; MyLocationListenner stops it on
     * the first fix, so each button press yields one position.
     */
    LocationClient mLocClient;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    BitmapDescriptor mCurrentMarker;
    ImageView mylocationIv;
    /**
     * Zoom level the plus and minus buttons step from. initMap sets it to 11, the map-status
     * listener resyncs it after pinches, and onClick clamps it to 3 through 19.
     */
    private int zoomLevel = 4;
    ArrayList<Marker> markers;
    PopupWindow mPopupWindow;
    /**
     * Holds whichever dialog opened last (range, sort, search or station tip); any response and
     * the cancel button dismiss the one it holds.
     */
    Dialog popupDialog;
    /**
     * Filter button currently marked selected in the search dialog; updateSearch moves the
     * selection so only one of them shows as selected.
     */
    View currentSelectView = null;
    /**
     * When true, the next fix delivered to MyLocationListenner also recentres the map and updates
     * the city label; the my-location button sets it back to true.
     */
    boolean isFirstLoc = true;
    String myAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_station_list);
        initView();
    }

    /**
     * Wires the header, filter and search controls, sets up the map and list, then switches to map
     * mode. The city label comes from the saved city. When none is saved, the label shows a
     * locating placeholder and init starts a lookup whose listener replaces it. showMap only
     * requests stations when the city is a real name, so with no saved city the first map load
     * waits for that listener.
     */
    private void initView() {
        findViewById(R.id.include_back).setOnClickListener(this);
        cityTv = (TextView) findViewById(R.id.include_title_select);
        cityTv.setOnClickListener(this);
        cityName = PrefManager.getPrefString(Global.KEY_CURRENT_CITY, "");
        if (cityName == null || "".equals(cityName)) {
            cityName = "正在定位中...";
            init();
        }
        cityTv.setText(cityName);
        rightTv = (TextView) findViewById(R.id.include_more_iv);
        rightTv.setOnClickListener(this);
        rangeTv = (TextView) findViewById(R.id.tv_range);
        rangeTv.setOnClickListener(this);
        sortTv = (TextView) findViewById(R.id.tv_sort);
        sortTv.setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);


        //初始化百度地图相关
        mv = (MapView) findViewById(R.id.bmapView);
        // initMap runs before the list is set up and reads the saved coordinates into lat and lng,
        // so the first request uses them.
        initMap();
        lv = (PullToRefreshListView) findViewById(R.id.list_charge_station);
        //设置适配器
        adapter = new ChargeStationAdapter(this, data);
        lv.setAdapter(adapter);
        // Pull-down refresh restarts from page 1, while pull-up load-more asks for the current
        // page value; both are ignored in map mode.
        lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (currentMode != 1) {
                    page = 1;
                    httpGetChargeList();
                }
            }

            @Override
            public void onLoadMore() {
                if (currentMode != 1) {
                    httpGetChargeList();
                }
            }
        });
        lv.setOnItemClickListener(this);
        // The screen opens in map mode. currentMode is set before showMap so that list refresh
        // callbacks are ignored.
        currentMode = 1;
        lv.setVisibility(View.GONE);
        showMap();
        // Taps inside a row open that station's detail screen with request code 112; pos indexes
        // data directly.
        adapter.setItemClickEvent(new ChargeRecordAdapter.ItemClickListener() {

            @Override
            public void onLongClick(View vs, int pos) {
            }

            @Override
            public void onClick(View vs, int pos) {
                ChargeStationDetailActivity.startDetail(ChargeStationListActivity.this, data.get(pos), 112);
            }
        });


    }

    /**
     * Creates the first-launch location client with its own listener and starts it; the listener
     * stops the client once a city is known.
     */
    private void init() {
        mLocationClient = new LocationClient(this.getApplicationContext());
        restartListener = new DBMyLocationListener();
        mLocationClient.registerLocationListener(restartListener);
        setLocationOption();
        // 开始定位
        if (!isLocation) {
            mLocationClient.start();
        }
    }

    /**
     * 设置定位参数
     */
    private void setLocationOption() {
        // Options for the first-launch lookup: GPS on, setAddrType("all") so the fix carries
        // address details that the listener's getCity reads, bd09ll coordinates, and a fix every
        // 5000 ms until the listener stops the client.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        mLocationClient.setLocOption(option);
    }

    /**
     * 获取列表数据
     */
    public void httpGetChargeList() {
        // Reveals the range and sort bar, which showMap hides, and clears any no-data or
        // network-error panel before the request.
        findViewById(R.id.list_sort_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.include_network_layout).setVisibility(View.GONE);
        findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
        // Without coordinates the range filter is dropped to 0, the same value as the unrestricted
        // choice. For example, lat 0 with dist 3000 sends dist 0.
        if (lng == 0 || lat == 0) {
            dist = 0;
        }
        showProgressDialog("加载中...");
        httpList();
    }

    /**
     * Builds and sends the list request. The city name loses every 市 character before being sent
     * and romanized, so 深圳市 becomes 深圳, while an empty or null name is passed on unchanged.
     */
    private void httpList() {
        String scityName = cityName;
        if (cityName != null && !"".equals(cityName)) {
            scityName = cityName.replace("市", "");
        }
        cityNameEn = Utils.getEnNameByCn(scityName);
        // Later pages ask with their first page's keyword, which a response clears by then.
        if (page <= 1) {
            listKeyword = keyword;
        }
        // Sends cityId, both city names, the filters, coordinates, page size and page, with 23 as
        // the token that onSuccessful and onNetError switch on.
        GApp.instance().getWtHttpManager().getChargeStationList(this, cityId, scityName, cityNameEn, listKeyword, staType, dist, sort, lat, lng, PAGE_SIZE, page, 23);
    }


    /**
     * 获取地图数据
     */
    public void httpGetChargeMap() {
        // Map counterpart of the list request: the same filters and city handling but no paging
        // and no change to the range bar, sent with token 25 and the live keyword, which
        // onSuccessful clears once the response arrives.
        findViewById(R.id.include_network_layout).setVisibility(View.GONE);
        findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
        if (lng == 0 || lat == 0) {
            dist = 0;
        }
        String scityName = cityName;
        if (cityName != null && !"".equals(cityName)) {
            scityName = cityName.replace("市", "");
        }
        showProgressDialog("加载中...");
        cityNameEn = Utils.getEnNameByCn(scityName);
        GApp.instance().getWtHttpManager().getChargeStationListMap(this, cityId, scityName, cityNameEn, keyword, staType, dist, sort, lat, lng, 25);
    }

    /**
     * 筛选范围1-10公里 全部
     */
    ArrayList<Integer> rangeInt;

    /**
     * Opens the range menu. The labels and rangeInt are built in parallel, so a row's position
     * selects its distance in metres, with 0 for the last, unrestricted entry. The choice resets
     * page and reloads in the current mode.
     */
    private void showRangePopu() {
        View vs = LayoutInflater.from(this).inflate(R.layout.dialog_range, null);
        ListView lvs = (ListView) vs.findViewById(R.id.rang_list);
        vs.findViewById(R.id.item_cancel).setOnClickListener(this);
        final ArrayList<String> rangeList = new ArrayList<String>();
        rangeList.add("1公里");
        rangeList.add("3公里");
        rangeList.add("5公里");
        rangeList.add("10公里");
        rangeList.add("全部");
        rangeInt = new ArrayList<Integer>();
        rangeInt.add(1000);
        rangeInt.add(3000);
        rangeInt.add(5000);
        rangeInt.add(10000);
        rangeInt.add(0);
        ArrayAdapter<String> ada = new ArrayAdapter<String>(this, R.layout.item_select, rangeList);
        lvs.setAdapter(ada);
        lvs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the row id equals its position, so id indexes both lists;
                // for example, the third row gives 5000.
                int pos = (int) id;
                dist = rangeInt.get(pos);
                if (pos == rangeList.size() - 1) {
                    rangeTv.setText(rangeList.get(pos) + "范围内");
                } else {
                    rangeTv.setText(rangeList.get(pos) + "范围内");
                }
                popupDialog.dismiss();
                page = 1;
                if (currentMode == 1) {
                    httpGetChargeMap();
                } else {
                    httpGetChargeList();
                }
            }
        });
        popupDialog = OptionDialog.showMenu(this, vs);
    }


    /**
     * Restores the last saved coordinates into lat and lng, wires the map controls, and registers
     * listeners for map moves, marker taps and map taps. Double.valueOf throws on a stored value
     * that is not numeric, so those preferences must hold plain numbers.
     */
    private void initMap() {
        String latStr = PrefManager.getPrefString(Global.KEY_CURRENT_LAT, "");
        String lngStr = PrefManager.getPrefString(Global.KEY_CURRENT_LNG, "");
        if (latStr != null && !"".equals(latStr)) {
            lat = Double.valueOf(latStr);
        }
        if (lngStr != null && !"".equals(lngStr)) {
            lng = Double.valueOf(lngStr);
        }
        mylocationIv = (ImageView) findViewById(R.id.iv_mylocation);
        mylocationIv.setOnClickListener(this);
        scanBigIv = (ImageView) findViewById(R.id.iv_scan_big);
        scanBigIv.setOnClickListener(this);
        scanSmallIv = (ImageView) findViewById(R.id.iv_scan_small);
        scanSmallIv.setOnClickListener(this);
        findViewById(R.id.iv_add_mark).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_add_mark).setOnClickListener(this);

        mBaiduMap = mv.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener);

        // Removes two of the map view's child views; index 2 goes first so that index 1 still
        // names the same child when it is removed.
        mv.removeViewAt(2);
        mv.removeViewAt(1);
        zoomLevel = 11;
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.setMapStatus(msu);
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus arg0) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                double newLat = status.target.latitude;
                double newLng = status.target.longitude;
                // A new centre replaces the query position only after a jump of more than 0.09
                // degrees latitude or 0.02 degrees longitude, e.g. 22.50 to 22.60. lastLat and lastLng
                // are updated after every change, so each pan is measured on its own and many
                // small pans never move the query centre.
                if (Math.abs(status.target.latitude - lastLat) > 0.09 || Math.abs(status.target.longitude - lastLng) > 0.02) {
                    LatLng now = status.target;
                    ChargeStationListActivity.this.lng = now.longitude;
                    ChargeStationListActivity.this.lat = now.latitude;
                }
                lastLat = newLat;
                lastLng = newLng;
                // A pinch changes the zoom too, so the zoom buttons step from where the map is.
                zoomLevel = Math.round(status.zoom);
            }

            @Override
            public void onMapStatusChange(MapStatus arg0) {
            }
        });
        // Each marker carries its station in a Bundle under the key station, set in initOverlay.
        // Returning true consumes the tap after opening the tip dialog, and false leaves a marker
        // without a station to default handling.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker) {
                StationInfo info = (StationInfo) marker.getExtraInfo().getSerializable("station");
                if (info == null) {
                    return false;
                }
                LatLng latLng = marker.getPosition();
                Point p = mBaiduMap.getProjection().toScreenLocation(latLng);
                showPopupWindow(p, info);
                return true;
            }
        });

        // Tapping empty map hides any info window; POI taps are not consumed.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            @Override
            public boolean onMapPoiClick(MapPoi arg0) {
                return false;
            }

            @Override
            public void onMapClick(LatLng arg0) {
                mBaiduMap.hideInfoWindow();
            }
        });


        // Centres on the stored position only when both coordinates are positive; with the
        // built-in defaults this is 23.38084, 116.722613 unless preferences replaced them.
        if (lat > 0 && lng > 0) {
            LatLng ll = new LatLng(lat, lng);
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
            mBaiduMap.animateMapStatus(u);
            mBaiduMap.setMapStatus(u);
        }
    }


    /**
     * 以我所在地为中心点定位
     */
    private void locationMe() {
        // Turns on the my-location layer with a custom marker in NORMAL mode, then starts
        // mLocClient with a 1000 ms scan and asks for a fix at once. MyLocationListenner stops the
        // client after that fix, so calling this again repeats the setup and one lookup.
        mCurrentMarker = BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker);

        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        mCurrentMode, true, mCurrentMarker));
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        mLocClient.requestLocation();

        // Tapping the location dot shows the stored address as a toast and returns false, leaving
        // the tap unconsumed.
        mBaiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {

            @Override
            public boolean onMyLocationClick() {
                // myAddress is the address from the last reverse geocode; it stays empty until one
                // succeeds.
                if (myAddress != null && !"".equals(myAddress)) {
                    Toast.makeText(ChargeStationListActivity.this, myAddress, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }


    /**
     * 弹出标签
     */
    private void showPopupWindow(Point p, final StationInfo info) {
        // Fills the station tip from info. Types 1 and 3 are shown as verified and type 2 as
        // unverified, and only type 1 is shown as supporting online payment. Any other ftype
        // leaves the auth and payment text as the layout has them.
        View view = LayoutInflater.from(this).inflate(R.layout.view_map_tip, null);
        TextView titleTv = (TextView) view.findViewById(R.id.tip_name);
        titleTv.setText(info.fname);
        TextView mapTotalTv = (TextView) view.findViewById(R.id.tip_total);
        String total = "" + info.ftotal;
        // For example, ftype 2 with ftotal 0 shows 总桩数：-, while ftype 1 with ftotal 0 shows 0.
        if (info.ftype != 1 && info.ftotal == 0) {
            total = "-";
        }
        SpannableString spbTotal = new SpannableString("总桩数：" + total);
        mapTotalTv.setText(spbTotal);

        SpannableString spbfree = new SpannableString("空闲数：" + info.ffree);
        if (info.ftype != 1 && info.ffree == 0) {
            spbfree = new SpannableString("空闲数：" + "-");
        }
        TextView mapFreeTv = (TextView) view.findViewById(R.id.tip_free);
        mapFreeTv.setText(spbfree);

        TextView authTv = (TextView) view.findViewById(R.id.view_has_auth);
        TextView payTv = (TextView) view.findViewById(R.id.tip_pay);
        Drawable left = null;
        if (info.ftype == 1) {
            payTv.setText("支持在线支付");
            Drawable phoneDrawable = getResources().getDrawable(R.drawable.icon_charge_list_phone);
            payTv.setCompoundDrawablesWithIntrinsicBounds(phoneDrawable, null, null, null);
            left = getResources().getDrawable(R.drawable.icon_has_map_mark_mid);
            authTv.setText("已认证");
        } else if (info.ftype == 2) {
            left = getResources().getDrawable(R.drawable.icon_none_map_mark_mid);
            authTv.setText("未认证");
            Drawable phoneDrawable = getResources().getDrawable(R.drawable.icon_charge_list_phone_none);
            payTv.setCompoundDrawablesWithIntrinsicBounds(phoneDrawable, null, null, null);
            payTv.setText("不支持在线支付");
        } else if (info.ftype == 3) {
            authTv.setText("已认证");
            left = getResources().getDrawable(R.drawable.icon_has_map_mark_mid);
            Drawable phoneDrawable = getResources().getDrawable(R.drawable.icon_charge_list_phone_none);
            payTv.setCompoundDrawablesWithIntrinsicBounds(phoneDrawable, null, null, null);
            payTv.setText("不支持在线支付");
        }
        // This runs after the type branches, so for non-type-1 stations with a total of 0 it
        // overrides their icon with the no-pile icon.
        if (info.ftype != 1 && info.ftotal == 0) {
            left = getResources().getDrawable(R.drawable.icon_map_pin_non);
        }
        authTv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        TextView mapPriceTv = (TextView) view.findViewById(R.id.tip_price);
        // fprice is a string that must parse as a float. A value of 0 shows free, -1 shows a dash,
        // and anything else is prefixed with the yuan sign, so 1.5 becomes ￥1.5.
        if (Float.valueOf(info.fprice) == 0) {
            mapPriceTv.setText("免费");
        } else if (Float.valueOf(info.fprice) == -1) {
            mapPriceTv.setText("-");
        } else {
            mapPriceTv.setText("￥" + info.fprice);
        }

        TextView mapinfoTv = (TextView) view.findViewById(R.id.tip_info);
        mapinfoTv.setClickable(true);
        mapinfoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChargeStationDetailActivity.startDetail(ChargeStationListActivity.this, info, 112);
            }
        });
        TextView mapDaoTv = (TextView) view.findViewById(R.id.tip_dao);
        mapDaoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the station in whatever app handles geo: URIs; startActivity throws when
                // none is installed, and the catch turns that into a toast.
                try {
                    Uri mUri = Uri.parse("geo:" + info.fmap_lat + "," + info.fmap_lng);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    startActivity(mIntent);
                } catch (Exception e) {
                    ToastUtil.showShort("请检查是否安装了地图应用");
                }
            }
        });
        View changeTv = view.findViewById(R.id.tip_change);
        changeTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marking a station needs a login; otherwise the login screen opens with request
                // 11.
                if (GApp.instance().isLogin()) {
                    ChargMarkActivity.startActivity(ChargeStationListActivity.this, info, 33);
                } else {
                    LoginActivity.startLoginActivity(ChargeStationListActivity.this, 11);
                }
            }
        });
        // The mark button stays visible only for unverified stations (ftype 2).
        if (info.ftype != 2) {
            changeTv.setVisibility(View.GONE);
        }
        // The tip is shown as a dialog through OptionDialog, not as a map info window, and it
        // replaces the reference in popupDialog.
        popupDialog = OptionDialog.showSimpleDialog(this, view);
    }

    /**
     * 定位反查我所在位置的信息
     */
    private void getLocationAddress(LatLng point) {
        // Reverse geocodes the user's fix. Any non-null result updates myAddress. A non-empty city
        // in the result replaces cityName and the label, resets cityId to 0, and reloads stations
        // in the current mode.
        GeoCoder geoCoder = GeoCoder.newInstance();
        ReverseGeoCodeOption op = new ReverseGeoCodeOption();
        op.location(point);
        geoCoder.reverseGeoCode(op);
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result != null) {
                    myAddress = result.getAddress();
                    String city = result.getAddressDetail().city;
                    if (city != null && !"".equals(city)) {
                        cityName = city;
                        cityTv.setText(cityName);
                        cityId = 0;
                        if (currentMode == 1) {
                            httpGetChargeMap();
                        } else {
                            httpGetChargeList();
                        }
                    }
                }
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult arg0) {
            }
        });
    }


    /**
     * 排序方式取值
     */
    int[] sortInt;

    /**
     * 弹出排序列表
     */
    private void showSortPopu() {
        // Opens the sort menu from two resource arrays read in parallel: station_style gives the
        // labels and station_style_int the sort codes, so both must have the same length and
        // order. Picking a row sets sort, shows its label, resets page and reloads.
        View vs = LayoutInflater.from(this).inflate(R.layout.dialog_range, null);
        ListView lvs = (ListView) vs.findViewById(R.id.rang_list);
        final String[] ml = getResources().getStringArray(R.array.station_style);
        sortInt = getResources().getIntArray(R.array.station_style_int);
        vs.findViewById(R.id.item_cancel).setOnClickListener(this);
        ArrayAdapter<String> ada = new ArrayAdapter<String>(this, R.layout.item_select, ml);
        lvs.setAdapter(ada);
        lvs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = (int) id;
                sort = sortInt[pos];
                sortTv.setText(ml[pos]);
                popupDialog.dismiss();
                page = 1;
                if (currentMode == 1) {
                    httpGetChargeMap();
                } else {
                    httpGetChargeList();
                }
            }
        });
        popupDialog = OptionDialog.showMenu(this, vs);
    }

    /**
     * 显示地图模式
     */
    private void showMap() {
        // Switches to map mode: hides the list and its range and sort bar, shows the map controls,
        // and resets dist to 0 and sort to 1.
        findViewById(R.id.list_sort_layout).setVisibility(View.GONE);
        currentMode = 1;
        lv.setVisibility(View.GONE);
        mv.setVisibility(View.VISIBLE);
        dist = 0;
        sort = 1;
        rightTv.setText("列表");
        mylocationIv.setVisibility(View.VISIBLE);
        scanBigIv.setVisibility(View.VISIBLE);
        scanSmallIv.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_add_mark).setVisibility(View.VISIBLE);
        Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_top_more);
        rightTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        // With no usable city nothing is requested here; DBMyLocationListener sends the map
        // request once it resolves a city.
        if (cityName == null || "".equals(cityName) || cityName.contains("定位中")) {

        } else {
            httpGetChargeMap();
        }
    }

    /**
     * 显示列表 模式
     */
    private void showList() {
        // Switches to list mode and clears the station-type filter, pointing the search dialog's
        // selection back at its all button.
        currentMode = 0;
        staType = "";
        currentSelectView = allView;
        lv.setVisibility(View.VISIBLE);
        // currentMode is set to 0 first because onRefresh ignores refreshes while currentMode is 1.
        // This refresh resets page to 1 and fetches the first page.
        lv.startRefreshing();
        mv.setVisibility(View.GONE);
        rightTv.setText("地图");
        mylocationIv.setVisibility(View.GONE);
        scanBigIv.setVisibility(View.GONE);
        scanSmallIv.setVisibility(View.GONE);
        findViewById(R.id.iv_add_mark).setVisibility(View.GONE);
        Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_station_list_top_map);
        rightTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
    }

    /**
     * 初始化图像标注，并将地图移动到所有站点的中心
     */
    private void initOverlay(ArrayList<StationInfo> stations) {
        // Replaces the markers with one per station and recentres the map on the plain average of
        // their coordinates; for example, stations at 22.5, 114.0 and 22.7, 114.2 centre at 22.6,
        // 114.1. Types 1 and 3 get the verified pin, type 2 the unverified pin, and a non-type-1
        // station with no piles the empty pin.
        try {
            if (mBaiduMap != null) {
                mBaiduMap.clear();
            }
        } catch (Exception e) {
        }
        ArrayList<LatLng> points = null;
        LatLng latLng = null;
        Marker marker = null;
        BitmapDescriptor icon = null;
        if (stations != null && stations.size() > 0) {
            points = new ArrayList<LatLng>();
        }
        if (stations != null && stations.size() != 0) {
            for (StationInfo info : stations) {
                if (info.ftype == 1) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_has_map_mark);
                } else if (info.ftype == 2) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_none_map_mark);
                } else if (info.ftype == 3) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_has_map_mark);
                }
                if (info.ftype != 1 && info.ftotal == 0) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_pin_non_big);
                }
                latLng = new LatLng(info.fmap_lat, info.fmap_lng);
                OverlayOptions overlayOptions = new MarkerOptions().position(latLng).icon(icon).zIndex(11);
                try {
                    marker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
                } catch (Exception e) {
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("station", info);
                if (marker != null) {
                    marker.setExtraInfo(bundle);
                }
                // points is non-null here because this loop runs only when stations is non-empty.
                points.add(latLng);
            }
            if (points != null) {
                double lat = 0;
                double lng = 0;
                int size = points.size();
                for (int i = 0; i < size; i++) {
                    lat += points.get(i).latitude;
                    lng += points.get(i).longitude;
                }
                latLng = new LatLng(lat / size, lng / size);
            }
            // Only the map centre changes here; the zoom level stays as it was.
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
            mBaiduMap.setMapStatus(u);
        }
    }

    @Override
    public void onCancel(int taskId) {
    }

    /**
     * Handles both request kinds: token 23 fills the paged list, and token 25 redraws the markers.
     * For either token the refresh spinner, the open dialog and the progress dialog are closed
     * first.
     */
    @Override
    public void onSuccessful(ResultData resultData, int taskId, int token) {
        lv.stopRefresh();
        if (popupDialog != null)
            popupDialog.dismiss();
        dismissDialog();
        // The keyword applies to one query only; every response clears it, so the next reload
        // queries without it (a list's later pages keep it through listKeyword).
        keyword = "";
        switch (token) {
            case 23:// 列表
                lv.stopLoadMore();
                if (resultData != null && resultData.isSuccess()) {
                    ChargeStationParser p = (ChargeStationParser) resultData.inflater();
                    p.parser(resultData.getDataStr());
                    ArrayList<StationInfo> stations = p.stations;
                    if (stations != null && stations.size() > 0) {
                        lv.setVisibility(View.VISIBLE);
                        // Only page 1 in list mode clears the rows. For example, page 2 returning
                        // 15 rows appends them and page becomes 3, while 7 rows are appended and
                        // load-more is switched off.
                        if (currentMode == 0 && page <= 1) {
                            data.clear();
                        }
                        data.addAll(stations);
                        if (stations.size() == PAGE_SIZE) {
                            page++;
                            lv.setPullLoadEnable(true);
                        } else {
                            lv.setPullLoadEnable(false);
                        }
                        adapter.notifyDataSetChanged();
                        showData(true);
                    } else if (page > 1) {
                        // An empty later page keeps the rows already shown and ends load-more.
                        lv.setPullLoadEnable(false);
                    } else {
                        lv.setVisibility(View.GONE);
                        showData(false);
                        ToastUtil.showShort("没有数据");
                    }
                } else {
                    // A failed result shows the no-data panel, plus the server's message when a
                    // result object exists.
                    showData(false);
                    if (resultData != null) {
                        ToastUtil.showShort(resultData.messageDes);
                    }
                }
                break;

            case 25: //地图
                if (resultData != null && resultData.isSuccess()) {
                    ChargeStationParser p = (ChargeStationParser) resultData.inflater();
                    p.parser(resultData.getDataStr());
                    ArrayList<StationInfo> stations = p.stations;
                    if (stations != null && stations.size() > 0) {
                        // initOverlay clears the old markers itself before adding the new set.
                        initOverlay(stations);
                    } else {
                        // With no stations the markers are cleared, and the map moves to the city
                        // by geocoding its name so the view shows that city.
                        mBaiduMap.clear();
                        if (!StringUtil.isEmptyString(cityName)) {
                            moveToCity(cityName);
                        }
                        ToastUtil.showShort("没有数据");
                    }

                } else {
                    if (resultData != null) {
                        mBaiduMap.clear();
                        ToastUtil.showShort(resultData.messageDes);
                    }
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void onNetError(int responseCode, String errorDesc, int token) {
        // On a network failure, token 23 shows the retry panel, token 25 clears the markers, and
        // the toast shows for every token.
        if (lv != null) {
            lv.stopRefresh();
            lv.stopLoadMore();
        }
        dismissDialog();
        if (token == 23) {
            showError(true);
        }
        if (token == 25) {
            mBaiduMap.clear();
        }
        ToastUtil.showShort("请检查网络");
    }

    /**
     * 是否有找到数据
     */
    private void showData(boolean has) {
        // Toggles between the list and the no-data panel, and hides the network panel either way.
        if (!has) {
            lv.setVisibility(View.GONE);
            findViewById(R.id.include_view_nodata).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.include_view_nodata_msg)).setText("抱歉，没有找到相应的电站！");
            findViewById(R.id.include_network_layout).setVisibility(View.GONE);
        } else {
            lv.setVisibility(View.VISIBLE);
            findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
            findViewById(R.id.include_network_layout).setVisibility(View.GONE);
        }
    }

    /**
     * 是否有网络错误
     */
    private void showError(boolean yes) {
        // Swaps the list for the network panel. Tapping the panel shows the list again and starts
        // a refresh, which refetches page 1 through onRefresh when in list mode.
        if (yes) {
            lv.setVisibility(View.GONE);
            findViewById(R.id.include_network_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
            findViewById(R.id.include_network_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    lv.setVisibility(View.VISIBLE);
                    lv.startRefreshing();
                }
            });
        } else {
            lv.setVisibility(View.VISIBLE);
            findViewById(R.id.include_network_layout).setVisibility(View.GONE);
            findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // One handler for the header, filter, map and search-dialog controls; the search-dialog
        // ids reach it because showSearch registers this activity as their listener.
        switch (view.getId()) {
            case R.id.include_back: //头部导航条上的返回按钮事件处理
                finish();
                break;
            case R.id.include_more_iv: //头部导航条上的地图按钮事件处理
                // Leaving list mode resets the range and sort filters, which showMap also does.
                if (currentMode == 0) {
                    dist = 0;
                    sort = 1;
                    showMap();
                } else {
                    showList();
                }
                break;
            case R.id.include_title_select: //头部导航条上的选择城市按钮事件处理
                Intent it = new Intent(this, CityActivity.class);
                startActivityForResult(it, 22);
                break;
            case R.id.tv_range: //范围选择
                showRangePopu();
                break;
            case R.id.tv_sort: //排序方式
                showSortPopu();
                break;
            case R.id.iv_search: //调用搜索框
                showSearch();
                break;
            case R.id.iv_mylocation:
                // Setting isFirstLoc again makes the coming fix recentre the map and update the
                // city label.
                isFirstLoc = true;
                locationMe();
                break;
            case R.id.iv_add_mark: //标记充电站
                if (GApp.instance().isLogin()) {
                    ChargMarkActivity.startActivity(this, null, 33);
                } else {
                    LoginActivity.startLoginActivity(ChargeStationListActivity.this, 11);
                }
                break;
            case R.id.iv_scan_big: //地图放大
                // Clamped to 3 through 19; for example, pressing plus at 19 keeps 19 and applies
                // it again.
                zoomLevel++;
                if (zoomLevel > 19) {
                    zoomLevel = 19;
                }
                zoomTo(zoomLevel);
                break;
            case R.id.iv_scan_small://地图缩小
                zoomLevel--;
                if (zoomLevel < 3) {
                    zoomLevel = 3;
                }
                zoomTo(zoomLevel);
                break;
            case R.id.item_cancel: //选择条件取消时关闭窗口
                if (popupDialog != null) {
                    popupDialog.dismiss();
                }
                break;
            case R.id.tv_search_bt: //搜索框处理事件
                search();
                break;
            case R.id.tv_all_bt: //搜索框：显示所有
                // The type filters only set staType and the highlight; they take effect on the
                // next search or reload.
                staType = "";
                updateSearch(view);
                break;
            case R.id.tv_pay_bt: //搜索框：支持在线支付
                staType = "1";
                updateSearch(view);
                break;
            case R.id.tv_passed_bt: //搜索框：已认证
                staType = "1|3";
                updateSearch(view);
                break;
            case R.id.tv_unpassed_bt: //搜索框：未认证
                staType = "2";
                updateSearch(view);
                break;
            default:
                break;
        }
    }

    /**
     * 更改搜索框按钮状态
     */
    private void updateSearch(View vs) {
        if (currentSelectView != null) {
            currentSelectView.setSelected(false);
        }
        vs.setSelected(true);
        currentSelectView = vs;
    }

    /**
     * Builds a new search dialog each time, binds searchEt and allView to its views, and resets
     * staType to all; search reads searchEt, so it uses the latest dialog.
     */
    private void showSearch() {
        View vs = LayoutInflater.from(this).inflate(R.layout.view_search, null);
        vs.findViewById(R.id.tv_search_bt).setOnClickListener(this);
        searchEt = (EditText) vs.findViewById(R.id.et_search_map);
        allView = vs.findViewById(R.id.tv_all_bt);
        allView.setOnClickListener(this);
        if (currentSelectView == null) {
            currentSelectView = allView;
        } else {
            currentSelectView.setSelected(true);
        }
        staType = "";
        vs.findViewById(R.id.tv_pay_bt).setOnClickListener(this);
        vs.findViewById(R.id.tv_passed_bt).setOnClickListener(this);
        vs.findViewById(R.id.tv_unpassed_bt).setOnClickListener(this);
        popupDialog = OptionDialog.showSimpleDialog(this, vs);
    }

    /**
     * 调用模糊查询接口
     */
    private void search() {
        // Takes the typed text as a one-shot keyword, restarts paging at 1 and reloads in the
        // current mode; the dialog is dismissed when the response arrives.
        keyword = searchEt.getText().toString();
        page = 1;
        if (currentMode == 1) {
            httpGetChargeMap();
        } else {
            httpGetChargeList();
        }
    }

    /**
     * 地图缩放级别
     */
    private void zoomTo(int level) {
        // Applies the zoom level without animation.
        MapStatusUpdate msub = MapStatusUpdateFactory.zoomTo(level);
        mBaiduMap.setMapStatus(msub);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 22 is the city picker: on OK the new city id and name are read from preferences,
        // and the list is emptied and page reset before reloading. Request 112 from a detail
        // screen closes this screen when it returns OK, and request 33 from the mark screen
        // refreshes the markers.
        if (requestCode == 22 && resultCode == RESULT_OK) {
            cityId = PrefManager.getPrefInt("cityid", 0);
            cityName = PrefManager.getPrefString("city_name", "深圳");
            data.clear();
            page = 1;
            cityTv.setText(cityName);
            if (currentMode == 1) {
                httpGetChargeMap();
            } else {
                httpGetChargeList();
            }
        } else if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 33 && resultCode == RESULT_OK) {
            if (popupDialog != null)
                popupDialog.dismiss();
            // This reloads map data even when the list is showing.
            httpGetChargeMap();
        }

    }


    /**
     * 移动地图到 城市
     */
    private void moveToCity(String city) {
        // Forward geocodes the city name, passing it as both city and address, and centres the map
        // on the result; an error or null result leaves the map where it is. The listener is
        // attached before geocode is called so the result has a receiver.
        GeoCoder gc = GeoCoder.newInstance();
        gc.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                } else {
                    LatLng ll = result.getLocation();
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    mBaiduMap.animateMapStatus(u);
                    mBaiduMap.setMapStatus(u);
                }
            }
        });
        gc.geocode(new GeoCodeOption().city(city).address(city));
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Ignores null fixes. Otherwise it stops the client so each locationMe call yields one
            // fix, shows the position dot with the fix's accuracy radius and a fixed direction of
            // 100, and reverse geocodes positive coordinates through getLocationAddress.
            if (location == null || mv == null) {
                return;
            }
            mLocClient.stop();
            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);
            if (location != null && location.getLatitude() > 0 && location.getLongitude() > 0) {
                LatLng ll2 = new LatLng(location.getLatitude(), location.getLongitude());
                getLocationAddress(ll2);
            }
            // 第一次定位时，将地图位置移动到当前位置
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
                mBaiduMap.setMapStatus(u);
                // The fix's own city is shown right away; the reverse geocode started above may
                // replace it again and reload stations.
                String cityString = location.getCity();
                if (cityString != null && !"".equals(cityString)) {
                    cityName = cityString;
                    cityTv.setText(cityName);
                }
            }

        }

        public void onReceivePoi(BDLocation poiLocation) {

        }
    }


    @Override
    protected void onPause() {
        // The MapView is given each lifecycle step the activity receives: pause here, resume and
        // destroy below.
        mv.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mv.onResume();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        mv.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped row with request 112, using the row id as the
        // index into data.
        ChargeStationDetailActivity.startDetail(this, data.get((int) id), 112);
    }

    DBMyLocationListener restartListener;

    /**
     * Handles fixes for the first-launch client. The first fix with a city stops the client, sets
     * isLocation, and stores the city and coordinates in preferences, which initView and initMap
     * read on the next launch.
     */
    public class DBMyLocationListener implements BDLocationListener {


        public DBMyLocationListener() {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            if (location != null) {
                String city = location.getCity();
                if (city != null && !"".equals(city)) {
                    isLocation = true;
                    mLocationClient.stop();
                    cityName = city;
                    // The label check runs before setText, so the map request fires only while the
                    // locating placeholder is still showing, which is when showMap skipped its own
                    // request; setting the text first would make the check fail.
                    if (cityTv.getText() != null && cityTv.getText().toString().contains("定位")) {
                        httpGetChargeMap();
                    }
                    cityTv.setText(city);
                    PrefManager.setPrefString(Global.KEY_CURRENT_CITY, city);
                    PrefManager.setPrefString(Global.KEY_CURRENT_LAT, String.valueOf(location.getLatitude()));
                    PrefManager.setPrefString(Global.KEY_CURRENT_LNG, String.valueOf(location.getLongitude()));
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation arg0) {
        }
    }

}
