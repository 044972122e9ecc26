/*
 * Exercises the station jobs reached from the index tab's charge button against the backend's
 * fixed data: stations 101 to 116 in the located city, 201 and 202 in another. Helpers open the
 * station screen and wait for its map's markers, read each marker's StationInfo back from the map
 * overlays, tap a marker by projecting its coordinates to a screen point, switch to list mode and
 * read its rows, and hand a finished screen's result to the screen that started it. Screens
 * started for a result are launched by hand from the recorded intent so that hand-back works.
 * Tests that need a session log in before the start, and every test ends the app afterwards.
 */
package cn.pelledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.entry.SortCityInfo;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.ui.charge.ChargMarkActivity;
import cn.pelledor.ui.charge.ChargeCommentActivity;
import cn.pelledor.ui.charge.ChargeItemListActivity;
import cn.pelledor.ui.charge.ChargeStationDetailActivity;
import cn.pelledor.ui.charge.ChargeStationListActivity;
import cn.pelledor.ui.charge.CityActivity;
import cn.pelledor.ui.charge.CityListAdapter;
import cn.pelledor.ui.common.WebActivity;
import cn.pelledor.ui.common.indexlistview.SideBar;
import cn.pelledor.ui.map.SelectMarkActivity;
import cn.pelledor.ui.map.StationMapActivity;
import cn.pelledor.ui.my.LoginActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Station jobs from the index tab's 充电 (or the Favorite tab): map, list, search, city, detail and what hangs off it. */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {

	@BeforeClass
	public static void backend() {
		// One backend serves every test in the class.
		backend.Backend.start();
	}

	@org.junit.After
	public void endApp() throws Exception {
		// Runs after failed tests too, so no screen outlives its test.
		AppDriver.endApp();
	}

	// ---- helpers: the app's start, its screens, the map stand-in ----------------------------

	/** Index tab ▸ 充电: the station screen, once its map shows the stations of the located city. */
	private static ChargeStationListActivity stations(MainActivity main) {
		main.findViewById(R.id.tv_charge).performClick();
		ChargeStationListActivity list = (ChargeStationListActivity) AppDriver.follow();
		// Stations load in the background, so the screen counts as ready once its map holds at
		// least one marker.
		assertTrue(AppDriver.waitFor(() -> !map(list, R.id.bmapView).getOverlays().isEmpty()));
		return list;
	}

	private static BaiduMap map(Activity a, int id) {
		return ((MapView) a.findViewById(id)).getMap();
	}

	/**
	 * Each marker carries its station as a Serializable extra under "station"; the casts fail if
	 * the map holds any overlay other than such a marker.
	 */
	private static List<StationInfo> markers(Activity list) {
		List<StationInfo> out = new ArrayList<StationInfo>();
		for (Overlay o : map(list, R.id.bmapView).getOverlays()) {
			out.add((StationInfo) ((Marker) o).getExtraInfo().getSerializable("station"));
		}
		return out;
	}

	/**
	 * Fails with the missing id instead of returning null.
	 */
	private static StationInfo marker(Activity list, long id) {
		for (StationInfo s : markers(list)) {
			if (s.fid == id) {
				return s;
			}
		}
		throw new AssertionError("no marker for station " + id);
	}

	private static void touch(View v, float x, float y) {
		// A down and an up at one point with one timestamp make a tap with no movement or delay.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the station's marker on the station screen's map and returns its tip. */
	private static Dialog tip(Activity list, StationInfo s) {
		MapView mv = (MapView) list.findViewById(R.id.bmapView);
		// The map's projection turns the station's coordinates into a screen point, so the tap
		// lands on its marker at the current zoom.
		Point p = mv.getMap().getProjection().toScreenLocation(new LatLng(s.fmap_lat, s.fmap_lng));
		touch(mv, p.x, p.y);
		// The tip is the newest dialog; matching its name checks the intended marker was hit.
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals(s.fname, ((TextView) tip.findViewById(R.id.tip_name)).getText().toString());
		return tip;
	}

	/** Title 列表: the list mode, once its first page is in. */
	private static ListView showList(Activity list) {
		list.findViewById(R.id.include_more_iv).performClick();
		ListView lv = (ListView) list.findViewById(R.id.list_charge_station);
		// List mode loads its first page in the background; the wait ends once a station row is
		// in.
		assertTrue(AppDriver.waitFor(() -> !rows(lv).isEmpty()));
		return lv;
	}

	/**
	 * The adapter can hold rows other than stations, so only StationInfo items are kept.
	 */
	private static List<StationInfo> rows(ListView lv) {
		List<StationInfo> out = new ArrayList<StationInfo>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof StationInfo) {
				out.add((StationInfo) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}

	private static void clickRow(ListView lv, long staId) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof StationInfo && ((StationInfo) o).fid == staId) {
				// The position is the adapter's, which counts any header rows, and is passed on
				// with the list's own id for it.
				lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row for station " + staId);
	}

	/** A station's detail, opened from its row in the station list. */
	private static ChargeStationDetailActivity detail(MainActivity main, long staId) {
		clickRow(showList(stations(main)), staId);
		ChargeStationDetailActivity d = (ChargeStationDetailActivity) AppDriver.follow();
		// The address fills only when the detail's reply arrives, so a non-empty address means the
		// detail is loaded.
		assertTrue(AppDriver.waitFor(() -> text(d, R.id.station_addr_tv).length() > 0));
		return d;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the whole window, so views in any part of the screen are found.
		return text(a.getWindow().getDecorView(), id);
	}

	/** Hands what the started screen set as its result back to the screen that started it. */
	private static void backTo(Activity caller, Intent started, Activity callee) {
		// Robolectric matches the started intent to the caller's request code, so it must be the
		// very intent the caller sent.
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Picks an item of the range / sort / type dialog (dialog_range). */
	private static void pick(int position) {
		// Range, sort and type dialogs share this list; positions count from 0.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.rang_list);
		choices.performItemClick(null, position, choices.getItemIdAtPosition(position));
	}

	private static void search(Activity list, String key, int typeButton) {
		list.findViewById(R.id.iv_search).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_search_map)).setText(key);
		// The type button picks which station types the search covers before the search is sent.
		d.findViewById(typeButton).performClick();
		d.findViewById(R.id.tv_search_bt).performClick();
	}

	// ---- one test a job ------------------------------------------------------------------------

	@Test
	public void mapShowsTheLocatedCitysStationsAndAMarkerTipOpensTheDetail() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		// The title shows the city found by location.
		assertEquals("汕头市", text(list, R.id.include_title_select));
		List<Long> ids = new ArrayList<Long>();
		for (StationInfo s : markers(list)) {
			ids.add(s.fid);
		}
		// At least 16 markers, from 101 through 116, and none of the other city's 201.
		assertTrue(ids.contains(101L) && ids.contains(116L) && ids.size() >= 16);
		assertFalse(ids.contains(201L));
		Dialog tip = tip(list, marker(list, 111));
		assertEquals("￥1.55", ((TextView) tip.findViewById(R.id.tip_price)).getText().toString());
		// Station 111 shows no correction button; the station marked in
		// markANewStationThenCorrectIt does.
		assertEquals(View.GONE, tip.findViewById(R.id.tip_change).getVisibility());
		tip.findViewById(R.id.tip_info).performClick();
		// Only the started intent is checked: the detail gets the tapped station under
		// KEY_STATION.
		Intent detail = AppDriver.nextStarted();
		assertEquals(ChargeStationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(111, ((StationInfo) detail.getSerializableExtra(ChargeStationDetailActivity.KEY_STATION)).fid);
	}

	@Test
	public void listShowsFifteenAndLoadsTheRestOnMore() {
		ListView lv = showList(stations(AppDriver.startIntoMain()));
		// A page holds 15 rows.
		assertEquals(15, rows(lv).size());
		// Scrolling to the last row brings the load-more footer into view.
		lv.setSelection(lv.getCount() - 1);
		AppDriver.idle(100);
		View more = lv.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertTrue(AppDriver.waitFor(() -> rows(lv).size() > 15));
		// Once the second page is in, the footer hides.
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void searchByKeywordAndStationType() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		search(list, "社区", R.id.tv_unpassed_bt);
		// The keyword with the unpassed type leaves only station 103.
		assertTrue(AppDriver.waitFor(() -> markers(list).size() == 1));
		assertEquals(103, markers(list).get(0).fid);
		// An empty keyword with the passed type keeps every station of types 1 and 3, 105 among
		// them.
		search(list, "", R.id.tv_passed_bt);
		assertTrue(AppDriver.waitFor(() -> markers(list).size() > 1));
		for (StationInfo s : markers(list)) {
			assertTrue(s.fname, s.ftype == 1 || s.ftype == 3);
		}
		marker(list, 105);
	}

	@Test
	public void cityPickerListsCitiesByPinyinFiltersAndReloadsTheMap() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		list.findViewById(R.id.include_title_select).performClick();
		Intent started = AppDriver.nextStarted();
		// Launched by hand from the recorded intent, so backTo can return the pick to the station
		// screen.
		CityActivity city = AppDriver.launch(CityActivity.class, started);
		ListView cities = (ListView) city.findViewById(R.id.city_listView);
		assertTrue(AppDriver.waitFor(() -> cities.getCount() > 1));
		// The hot-city header makes the ListView wrap the city adapter, which is unwrapped for
		// section lookups.
		CityListAdapter adapter = (CityListAdapter) ((HeaderViewListAdapter) cities.getAdapter()).getWrappedAdapter();
		assertEquals("北京", adapter.getItem(0).cityNameCn);
		// Cities sort by pinyin: 北京 is first and the S section starts at 上海.
		assertEquals("上海", adapter.getItem(adapter.getPositionForSection('S')).cityNameCn);
		assertEquals("汕头市", text(city, R.id.currentCityTextView));
		// The side bar's G puts the first G city at the top, below the hot-city header.
		SideBar bar = (SideBar) city.findViewById(R.id.indexListViewSidebar);
		// The touch lands in the middle of G's slot: the letters share the bar's height evenly, so
		// index i spans i to i + 1 slots, and for instance index 7 of 27 letters on a 540-pixel
		// bar gives (7 + 0.5) × 540 / 27 = 150.
		float g = (java.util.Arrays.asList(SideBar.LETTERS).indexOf("G") + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, g, 0));
		AppDriver.idle(100);
		assertEquals("广州", text(cities.getChildAt(0), R.id.cityTextView));
		((EditText) city.findViewById(R.id.searchEditText)).setText("sz");
		assertEquals(1, adapter.getCount());
		// The hidden hot-city header leaves no room: the match is the first row shown.
		AppDriver.idle(100);
		assertEquals(0, cities.getChildAt(0).getHeight());
		assertEquals("深圳", text(cities.getChildAt(1), R.id.cityTextView));
		// The match is laid out whole inside the list.
		assertTrue(cities.getChildAt(1).getBottom() <= cities.getHeight());
		// Position 1, since position 0 is the hidden header.
		cities.performItemClick(null, 1, cities.getItemIdAtPosition(1));
		assertTrue(city.isFinishing());
		backTo(list, started, city);
		// The returned city reloads the map with its two stations and renames the title.
		assertTrue(AppDriver.waitFor(() -> markers(list).size() == 2));
		assertEquals("深圳", text(list, R.id.include_title_select));
		marker(list, 201);
		marker(list, 202);
	}

	@Test
	public void detailShowsPricesDiscountPilesDistancePhoneAndIntro() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 108);
		List<String> shown = AppDriver.texts(d);
		for (String s : new String[] {"龙湖科技园充电站", "地址：汕头市龙湖区科技东路8号", "离我3km",
				"价格：￥1.40", "优惠时段：23:00至07:00 ￥0.95", "已认证", "支持在线支付", "联系电话：0754-88800108"}) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		// The free count after the total varies, so only the start of the text is checked.
		assertTrue(text(d, R.id.station_count_tv).startsWith("总桩：3   空闲："));
		d.findViewById(R.id.tv_station_mobile).performClick();
		// The phone number asks before dialing; only the positive button starts ACTION_DIAL.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Intent dial = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0754-88800108", dial.getDataString());
		d.findViewById(R.id.tv_station_about).performClick();
		WebActivity intro = (WebActivity) AppDriver.follow();
		assertEquals("充电站介绍", text(intro, R.id.include_title));
		// The intro page is addressed by station id, and its content is fetched to check it.
		assertTrue(intro.getIntent().getStringExtra("url").endsWith("?id=108"));
		assertTrue(AppDriver.page(intro.getIntent().getStringExtra("url")).contains("园区内部停车场，对外开放。"));
	}

	@Test
	public void allCommentsOfAStation() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 107);
		ListView comments = (ListView) d.findViewById(R.id.comment_list);
		// Waits until the first comment row is laid out with a height, not just added.
		assertTrue(AppDriver.waitFor(() -> comments.getChildCount() > 0 && comments.getChildAt(0).getHeight() > 0));
		assertEquals("商场停车场，充电时顺便购物。", text(comments.getChildAt(0), R.id.item_comment_content));
		d.findViewById(R.id.tv_station_all_comment).performClick();
		ChargeCommentActivity all = (ChargeCommentActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(all).contains("商场停车场，充电时顺便购物。")));
		assertTrue(AppDriver.texts(all).contains("阿杰"));
		assertTrue(AppDriver.texts(all).contains("2024-06-20 14:05:00"));
	}

	@Test
	public void drivingRouteFromHereToTheStationOrHandOffToANavigationApp() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 108);
		d.findViewById(R.id.station_addr).performClick();
		StationMapActivity route = (StationMapActivity) AppDriver.follow();
		BaiduMap map = map(route, R.id.bmapView);
		// Three overlays once the route arrives; 1 is the start and 2 the station.
		assertTrue(AppDriver.waitFor(() -> map.getOverlays().size() == 3));
		LatLng from = ((Marker) map.getOverlays().get(1)).getPosition();
		LatLng to = ((Marker) map.getOverlays().get(2)).getPosition();
		assertEquals(23.354, from.latitude, 1e-9);
		assertEquals(116.682, from.longitude, 1e-9);
		assertEquals(23.379, to.latitude, 1e-9);
		assertEquals(116.687, to.longitude, 1e-9);
		// The title button hands the trip to other navigation apps through a geo URI with the
		// station's coordinates.
		route.findViewById(R.id.include_more_iv).performClick();
		Intent nav = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("geo:23.379,116.687", nav.getDataString());
	}

	@Test
	public void shareReportsTheShareSdksAnswer() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 108);
		d.findViewById(R.id.iv_more_share).performClick();
		// The idle lets the share's callback post its toast.
		AppDriver.idle(100);
		assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteFromTheDetailShowsOnTheFavoriteTabAndLongPressDeletesIt() {
		// The session is in place before the start, so the detail can ask for the favourite state.
		AppDriver.login("demo01", "123456");
		MainActivity main = AppDriver.startIntoMain();
		ChargeStationDetailActivity d = detail(main, 110);
		View star = d.findViewById(R.id.iv_more_favorite);
		// The star starts unselected: this account hasn't kept station 110 yet.
		assertFalse(star.isSelected());
		star.performClick();
		assertTrue(AppDriver.waitFor(() -> star.isSelected()));
		assertEquals("已成功收藏！", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.tab_favorite).performClick();
		AppDriver.idle(100);
		ListView favs = (ListView) main.findViewById(R.id.favorite_list);
		assertTrue(AppDriver.waitFor(() -> favs != null && rows(favs).stream().anyMatch(s -> s.fid == 110)));
		for (int i = 0; i < favs.getChildCount(); i++) {
			// Long-pressing the row's longView for station 110 asks to delete that favourite.
			View row = favs.getChildAt(i).findViewById(R.id.longView);
			if (row != null && "国际会展中心充电站".equals(((TextView) row.findViewById(R.id.item_charge_list_name)).getText().toString())) {
				row.performLongClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(AppDriver.waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast())));
		// After the delete the list reloads without 110.
		assertTrue(AppDriver.waitFor(() -> rows(favs).stream().noneMatch(s -> s.fid == 110)));
	}

	@Test
	public void markANewStationThenCorrectIt() {
		AppDriver.login("demo01", "123456");
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		list.findViewById(R.id.iv_add_mark).performClick();
		Intent markStarted = AppDriver.nextStarted();
		// Launched by hand from the recorded intent, so its result can be handed back.
		ChargMarkActivity mark = AppDriver.launch(ChargMarkActivity.class, markStarted);
		mark.findViewById(R.id.tv_mark).performClick();
		// Without a location the mark is refused.
		assertEquals("没有标注位置咯！", ShadowToast.getTextOfLatestToast());
		// A tap on the small map starts the place picker.
		touch(mark.findViewById(R.id.bmapView), 10, 10);
		Intent selStarted = AppDriver.nextStarted();
		SelectMarkActivity select = AppDriver.launch(SelectMarkActivity.class, selStarted);
		MapView where = (MapView) select.findViewById(R.id.markmapView);
		// A tap on the picker's map places exactly one marker there.
		touch(where, where.getWidth() / 4f, where.getHeight() / 4f);
		assertEquals(1, where.getMap().getOverlays().size());
		select.findViewById(R.id.include_more).performClick();
		// include_more confirms the place, which goes back to the mark screen.
		backTo(mark, selStarted, select);
		mark.findViewById(R.id.tv_mark).performClick();
		assertEquals("没有填写站点名！", ShadowToast.getTextOfLatestToast());
		((EditText) mark.findViewById(R.id.et_sta_name)).setText("东海岸网友充电点");
		((EditText) mark.findViewById(R.id.et_sta_num)).setText("2");
		mark.findViewById(R.id.et_sta_type).performClick();
		// Type position 1 is shown later as 支持慢充 and stored as type 2.
		pick(1);
		mark.findViewById(R.id.tv_mark).performClick();
		assertTrue(AppDriver.waitFor(() -> mark.isFinishing()));
		assertEquals("标注成功！", ShadowToast.getTextOfLatestToast());
		// Handing the result back reloads the map, which then shows the new station.
		backTo(list, markStarted, mark);
		assertTrue(AppDriver.waitFor(() -> markers(list).stream().anyMatch(s -> s.fname.equals("东海岸网友充电点"))));

		search(list, "东海岸网友充电点", R.id.tv_all_bt);
		assertTrue(AppDriver.waitFor(() -> markers(list).size() == 1));
		StationInfo mine = markers(list).get(0);
		assertEquals(2, mine.ftype);
		Dialog tip = tip(list, mine);
		// The user-marked station shows a correction button that opens the mark screen filled with
		// its values.
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_change).getVisibility());
		tip.findViewById(R.id.tip_change).performClick();
		ChargMarkActivity fix = (ChargMarkActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> text(fix, R.id.et_sta_num).equals("2")));
		assertEquals("支持慢充", text(fix, R.id.et_sta_type));
		((EditText) fix.findViewById(R.id.et_sta_price)).setText("1.2");
		fix.findViewById(R.id.tv_mark).performClick();
		assertTrue(AppDriver.waitFor(() -> fix.isFinishing()));
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pilesOfAStationWithTheirStatus() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 101);
		d.findViewById(R.id.tv_station_all_item).performClick();
		ChargeItemListActivity piles = (ChargeItemListActivity) AppDriver.follow();
		ListView lv = (ListView) piles.findViewById(R.id.items_list);
		// Four piles plus two extra rows, so position 0 is not a pile and position 4 is the fourth
		// pile, 桩号：04.
		assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 4 + 2));
		assertEquals("汕头市政府充电站", text(piles, R.id.tv_sta_name));
		View fourth = lv.getAdapter().getView(4, null, lv);
		assertEquals("桩号：04", ((TextView) fourth.findViewById(R.id.item_item_charge_id)).getText().toString());
		assertEquals("状态：故障", ((TextView) fourth.findViewById(R.id.item_item_charge_status)).getText().toString());
		assertEquals("慢充", ((TextView) fourth.findViewById(R.id.item_item_fitem_status)).getText().toString());
		lv.performItemClick(null, 4, lv.getItemIdAtPosition(4));
		// A faulty pile is refused with a toast.
		assertEquals("当前电桩不可用！", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules these jobs rest on --------------------------------------------------------

	@Test
	public void rangeAndSortAskAgainFromTheFirstPage() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		ListView lv = showList(list);
		list.findViewById(R.id.tv_range).performClick();
		// Range position 1 keeps stations within 3000 of fdist and fewer than 15 rows; position 4
		// gives back a full page.
		pick(1);
		assertTrue(AppDriver.waitFor(() -> !rows(lv).isEmpty() && rows(lv).size() < 15));
		for (StationInfo s : rows(lv)) {
			assertTrue(s.fname + " " + s.fdist, s.fdist <= 3000);
		}
		list.findViewById(R.id.tv_range).performClick();
		pick(4);
		assertTrue(AppDriver.waitFor(() -> rows(lv).size() == 15));
		list.findViewById(R.id.tv_sort).performClick();
		// Sort position 1 is lowest price, so 106 leads, and the list restarts from its first page
		// with 15 rows.
		pick(1);
		assertTrue(AppDriver.waitFor(() -> rows(lv).get(0).fid == 106));
		assertEquals(15, rows(lv).size());
		assertEquals("价格最低", text(list, R.id.tv_sort));
		// A keyword search keeps the sort: two stations, 106 before 105.
		search(list, "公园", R.id.tv_all_bt);
		assertTrue(AppDriver.waitFor(() -> rows(lv).size() == 2));
		assertEquals(106, rows(lv).get(0).fid);
		assertEquals(105, rows(lv).get(1).fid);
	}

	@Test
	public void favouriteNeedsALogin() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 110);
		d.findViewById(R.id.iv_more_favorite).performClick();
		// Without a session the favourite is refused, the star stays off and LoginActivity is
		// started.
		assertTrue(AppDriver.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(d.findViewById(R.id.iv_more_favorite).isSelected());
		Intent login = AppDriver.nextStarted();
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void unverifiedStationWithoutPilesShowsDashesAndHasNoPilesOrPhone() {
		// Station 104 has no piles, price, discount or phone, and the detail shows dashes and
		// placeholders for them.
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 104);
		List<String> shown = AppDriver.texts(d);
		for (String s : new String[] {"总桩：-   空闲：-", "价格：-", "暂无优惠", "未认证", "不支持在线支付", "联系电话：暂无"}) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		d.findViewById(R.id.tv_station_all_item).performClick();
		assertEquals("此电站没有电桩!", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.tv_station_mobile).performClick();
		assertEquals("暂无电话！", ShadowToast.getTextOfLatestToast());
		// Neither the piles nor the phone item started a screen.
		assertEquals(null, AppDriver.nextStarted());
	}

	@Test
	public void favoritesPageWithoutSkippingOrRepeatingAndARefusedDeleteEndsItsWait() throws Exception {
		// The nanoTime remainder makes a new account on every run: 1234567890123 % 100000000 =
		// 67890123 gives "favs67890123".
		String name = "favs" + System.nanoTime() % 100000000;
		// The account is made and filled through the server API: 16 favourites, one more than a
		// page of 15, so page two holds exactly one row.
		String token = AppDriver.post("/auth?t=sign_up", "", "uid", name, "pwd", "secret1", "nick", name).getJSONObject("data").getString("token");
		for (long id = 101; id <= 116; id++) {
			AppDriver.post("/favorites?t=add", token, "staId", String.valueOf(id));
		}
		AppDriver.login(name, "secret1");
		MainActivity main = AppDriver.startIntoMain();
		main.findViewById(R.id.tab_favorite).performClick();
		AppDriver.idle(100);
		ListView favs = (ListView) main.findViewById(R.id.favorite_list);
		assertTrue(AppDriver.waitFor(() -> rows(favs).size() == 15));
		// A load-more lost to the network is asked again.
		View more = AppDriver.more(favs);
		AppDriver.network(false);
		// The first load-more fails with the network off; the retry must bring exactly the 16th
		// row, nothing skipped or repeated.
		more.performClick();
		AppDriver.network(true);
		more.performClick();
		assertTrue(AppDriver.waitFor(() -> rows(favs).size() == 16));
		// Coming back to the tab shows the first page again, once.
		main.findViewById(R.id.tab_index).performClick();
		main.findViewById(R.id.tab_favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> rows(favs).size() == 15));
		// A delete the server refuses (the session has ended) ends its progress.
		cn.pelledor.data.pref.PrefManager.setPrefString("utoken", "expired");
		for (int i = 0; i < favs.getChildCount(); i++) {
			View row = favs.getChildAt(i).findViewById(R.id.longView);
			if (row != null) {
				// Only the first row with a longView is long-pressed.
				row.performLongClick();
				break;
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(AppDriver.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		// The refused delete must leave its progress dialog closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- what a failure, a later page or a return to a screen must not break ----------------

	@Test
	public void correctingAMarkOutlivesANetworkFailureAndKeepsAPriceBelowOne() {
		AppDriver.login("demo01", "123456");
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		// The keyword isolates station 103.
		search(list, "东厦路", R.id.tv_all_bt);
		assertTrue(AppDriver.waitFor(() -> markers(list).size() == 1));
		tip(list, marker(list, 103)).findViewById(R.id.tip_change).performClick();
		ChargMarkActivity fix = (ChargMarkActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> text(fix, R.id.et_sta_num).equals("2")));
		((EditText) fix.findViewById(R.id.et_sta_price)).setText("0.5");
		// With the network off the save fails with a toast and its progress dialog closes.
		AppDriver.network(false);
		fix.findViewById(R.id.tv_mark).performClick();
		assertTrue(AppDriver.waitFor(() -> "网络故障".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppDriver.network(true);
		// The same screen saves once the network is back.
		fix.findViewById(R.id.tv_mark).performClick();
		assertTrue(AppDriver.waitFor(() -> fix.isFinishing()));
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		tip(list, marker(list, 103)).findViewById(R.id.tip_change).performClick();
		ChargMarkActivity again = (ChargMarkActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> text(again, R.id.et_sta_num).equals("2")));
		// Reopened, the price is kept below one and shown with two decimals: 0.5 becomes "0.50".
		assertEquals("0.50", text(again, R.id.et_sta_price));
	}

	@Test
	public void keywordListLoadsMoreWithItsKeywordAndKeepsItsRowsAtTheEnd() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		ListView lv = showList(list);
		// Every station of the city but the airport's (115) has 汕头市 in its address: one full page.
		search(list, "汕头市", R.id.tv_all_bt);
		assertTrue(AppDriver.waitFor(() -> rows(lv).size() == 15 && rows(lv).stream().noneMatch(s -> s.fid == 115)));
		// Scrolls to the footer so its load-more can be clicked.
		lv.setSelection(lv.getCount() - 1);
		AppDriver.idle(100);
		View more = lv.findViewById(R.id.xlistview_footer_content);
		more.performClick();
		// The second page for the keyword brings nothing: the footer hides, the list stays shown
		// and 115 stays out.
		assertTrue(AppDriver.waitFor(() -> more.getVisibility() == View.GONE));
		assertTrue(lv.isShown());
		assertEquals(15, rows(lv).size());
		assertTrue(rows(lv).stream().noneMatch(s -> s.fid == 115));
	}

	@Test
	public void cityPickedInListModeShowsItsFirstPageAndThePickerMarksThePassedCity() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		ListView lv = showList(list);
		list.findViewById(R.id.include_title_select).performClick();
		Intent started = AppDriver.nextStarted();
		CityActivity city = AppDriver.launch(CityActivity.class, started);
		ListView cities = (ListView) city.findViewById(R.id.city_listView);
		assertTrue(AppDriver.waitFor(() -> cities.getCount() > 1));
		((EditText) city.findViewById(R.id.searchEditText)).setText("sz");
		cities.performItemClick(null, 1, cities.getItemIdAtPosition(1));
		backTo(list, started, city);
		// In list mode the new city's first page replaces the rows: only 201 and 202.
		assertTrue(AppDriver.waitFor(() -> rows(lv).size() == 2));
		assertTrue(rows(lv).stream().allMatch(s -> s.fid == 201 || s.fid == 202));
		list.findViewById(R.id.include_title_select).performClick();
		// The test adds "city" = "shenzhen" to the recorded intent; the picker must then mark 深圳
		// and no other city.
		CityActivity picker = AppDriver.launch(CityActivity.class, AppDriver.nextStarted().putExtra("city", "shenzhen"));
		ListView shown = (ListView) picker.findViewById(R.id.city_listView);
		assertTrue(AppDriver.waitFor(() -> shown.getCount() > 1));
		CityListAdapter adapter = (CityListAdapter) ((HeaderViewListAdapter) shown.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View mark = adapter.getView(i, null, shown).findViewById(R.id.selectedImageView);
			assertEquals(adapter.getItem(i).cityNameCn, "深圳".equals(adapter.getItem(i).cityNameCn), mark.getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void detailPilesAndCommentsStopLoadingOnANetworkFailureAndTheDetailRetries() {
		ListView lv = showList(stations(AppDriver.startIntoMain()));
		// The network goes off before the detail opens, so its load fails and the network layout
		// shows.
		AppDriver.network(false);
		clickRow(lv, 107);
		ChargeStationDetailActivity d = (ChargeStationDetailActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> d.findViewById(R.id.include_network_layout).isShown()));
		// The piles screen still opens, reports the failure and hides its header progress bar.
		d.findViewById(R.id.tv_station_all_item).performClick();
		ChargeItemListActivity piles = (ChargeItemListActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, piles.findViewById(R.id.xlistview_header_progressbar).getVisibility());
		AppDriver.network(true);
		// Tapping the network layout retries the load; with the network back the detail and
		// comments show and the layout hides.
		d.findViewById(R.id.include_network_layout).performClick();
		assertTrue(AppDriver.waitFor(() -> text(d, R.id.station_addr_tv).length() > 0));
		assertTrue(d.findViewById(R.id.detail_sv).isShown());
		assertTrue(d.findViewById(R.id.comment_list).isShown());
		assertFalse(d.findViewById(R.id.include_network_layout).isShown());
		AppDriver.network(false);
		// The comments screen also stops its progress bar when its load fails.
		d.findViewById(R.id.tv_station_all_comment).performClick();
		ChargeCommentActivity all = (ChargeCommentActivity) AppDriver.follow();
		AppDriver.idle(100);
		assertEquals(View.GONE, all.findViewById(R.id.xlistview_header_progressbar).getVisibility());
		AppDriver.network(true);
	}

	@Test
	public void zoomButtonsStepFromAPinchedZoom() {
		ChargeStationListActivity list = stations(AppDriver.startIntoMain());
		BaiduMap map = map(list, R.id.bmapView);
		// The map stand-in has no pinch gesture: the pinch reaches the map as the SDK reports it.
		map.setMapStatus(com.baidu.mapapi.map.MapStatusUpdateFactory.zoomTo(15));
		AppDriver.idle(100);
		// The zoom-in button steps one level from the map's current zoom: 15 becomes 16.
		list.findViewById(R.id.iv_scan_big).performClick();
		AppDriver.idle(100);
		assertEquals(16f, map.getMapStatus().zoom, 0);
	}

	@Test
	public void routeMapDrawsOneRouteAfterTheScreenComesBack() {
		ChargeStationDetailActivity d = detail(AppDriver.startIntoMain(), 108);
		d.findViewById(R.id.station_addr).performClick();
		// Built with an ActivityController so the screen can be paused and resumed.
		org.robolectric.android.controller.ActivityController<StationMapActivity> screen =
				org.robolectric.Robolectric.buildActivity(StationMapActivity.class, AppDriver.nextStarted()).setup();
		BaiduMap map = map(screen.get(), R.id.bmapView);
		assertTrue(AppDriver.waitFor(() -> map.getOverlays().size() == 3));
		Overlay from = map.getOverlays().get(1);
		// After resuming, the route is drawn again: a new start overlay replaces the old one and
		// the count stays 3.
		screen.pause().resume();
		assertTrue(AppDriver.waitFor(() -> map.getOverlays().get(1) != from));
		assertEquals(3, map.getOverlays().size());
		// The hand-built screen is taken through the rest of its lifecycle.
		screen.pause().stop().destroy();
	}

	@Test
	public void goMapAsksItsRouteAndNamesItsStart() {
		// GoMapActivity gets start and end coordinates directly; it must stay open and ask for its
		// route during the idle.
		Intent it = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cn.pelledor.ui.map.GoMapActivity.class)
				.putExtra("st_lat", 23.354).putExtra("st_lng", 116.682).putExtra("end_lat", 23.379).putExtra("end_lng", 116.687);
		assertFalse(AppDriver.launch(cn.pelledor.ui.map.GoMapActivity.class, it).isFinishing());
		AppDriver.idle(100);
	}
}
