/*
 * Robolectric tests that run charging end to end against backend.Backend: picking a pile by
 * station list or QR scan, paying, following live progress, stopping, history, comments and the
 * finished-charge push. Each test logs in as demo01 and starts from the launcher through start();
 * then the helpers chain as scan() to the charge screen, chargeScreen() to wait for a ready pile,
 * order() to the pay screen, payByBalance() to the progress list and stop() to the finished order.
 * The backend and the balance it holds outlive single tests, so tests set the balance they need
 * and use their own pile numbers; AppDriver.endApp() after each test closes its screens and
 * database. Screens answer from background threads, so nearly every check is polled through
 * AppDriver.waitFor().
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
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.ui.charge.ChargeActionActivity;
import cn.pelledor.ui.charge.ChargeItemListActivity;
import cn.pelledor.ui.charge.ChargeOrderActivity;
import cn.pelledor.ui.charge.ChargeProInfoActivity;
import cn.pelledor.ui.charge.ChargeRecordActivity;
import cn.pelledor.ui.charge.ChargeStationDetailActivity;
import cn.pelledor.ui.charge.ChargeStationListActivity;
import cn.pelledor.ui.charge.ChargeStatusActivity;
import cn.pelledor.ui.charge.ChargeStatusDetailActivity;
import cn.pelledor.ui.common.ScanActvity;
import cn.pelledor.ui.my.MyCommentActivity;
import cn.pelledor.ui.my.MyOrderCommentActivity;
import cn.pelledor.wxapi.WXPayEntryActivity;

import com.alipay.android.app.sdk.AliPay;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Charging (issue #6): start by pile number or QR scan, pay, progress, live detail and stop,
 * history, comments and the "charge finished" push, from the app's start against the backend
 * stand-in, as the seeded user demo01 (pay password 123456). Each test charges at its own pile.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeJobsTest {

	/**
	 * Runs once before the first test, so login and every screen's request have a backend to
	 * answer.
	 */
	@BeforeClass
	public static void backend() {
		backend.Backend.start();
	}

	/**
	 * Without this, screens and polling timers of one test keep running into the next test's app.
	 */
	@org.junit.After
	public void endApp() throws Exception {
		AppDriver.endApp();
	}

	/**
	 * Some tests leave the balance at 5 or spent down; it is put back to 200 for whatever runs
	 * after this class.
	 */
	@AfterClass
	public static void restoreBalance() {
		backend.Backend.setBalance("demo01", 200);
	}

	// ---- jobs ---------------------------------------------------------------------------------

	@Test
	public void chargeByPileNumberFromTheStationsPileList() {
		MainActivity main = start();
		main.findViewById(R.id.tv_charge).performClick();
		ChargeStationListActivity stations = (ChargeStationListActivity) AppDriver.follow();
		// The list is asked from the centre of the map's stations: wait for them as well as the city.
		com.baidu.mapapi.map.BaiduMap map = ((com.baidu.mapapi.map.MapView) stations.findViewById(R.id.bmapView)).getMap();
		// The city title and the map overlays both come from network answers; the list is not
		// asked until both are in.
		assertTrue(AppDriver.waitFor(() -> "汕头市".equals(text(stations, R.id.include_title_select)) && !map.getOverlays().isEmpty()));
		stations.findViewById(R.id.include_more_iv).performClick();
		// row() polls until a shown list holds the station, so the list must be on screen once the
		// title's more button has been tapped.
		row(stations, R.id.list_charge_station, "汕头站充电站").findViewById(R.id.longView).performClick();
		ChargeStationDetailActivity detail = (ChargeStationDetailActivity) AppDriver.follow();
		AppDriver.waitFor(() -> AppDriver.texts(detail).contains("查看全部充电桩"));
		detail.findViewById(R.id.tv_station_all_item).performClick();
		ChargeItemListActivity piles = (ChargeItemListActivity) AppDriver.follow();
		piles.findViewById(R.id.include_more_iv).performClick();
		// nextStarted() pops the scanner's start, so it is checked and cannot be taken by a later
		// follow() in place of the charge screen.
		assertEquals(ScanActvity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		View pile = row(piles, R.id.items_list, "桩号：01");
		ListView list = (ListView) piles.findViewById(R.id.items_list);
		// performItemClick needs the row's adapter position and id; both come from the row view
		// found by its pile text.
		list.performItemClick(pile, list.getPositionForView(pile), list.getItemIdAtPosition(list.getPositionForView(pile)));

		ChargeActionActivity action = chargeScreen();
		List<String> texts = AppDriver.texts(action);
		assertTrue(texts.toString(), texts.contains("汕头站充电站") && texts.contains("您选择的充电桩号：01"));
		action.findViewById(R.id.tv_select_power).performClick();
		action.findViewById(R.id.tv_select_powert).performClick();
		// The 10 kWh preset's price comes from value2money; "去支付" goes on once it has arrived.
		Intent[] next = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> {
			// Commit is tapped on every poll: until the preset's price has arrived, a tap starts
			// nothing and the next round tries again.
			action.findViewById(R.id.bt_commit).performClick();
			return (next[0] = AppDriver.nextStarted()) != null;
		}));
		// The order screen is launched straight from the popped intent; the 10 kWh preset is
		// priced 18.0 there.
		assertEquals("18.0元", text(AppDriver.launch(ChargeOrderActivity.class, next[0]), R.id.tv_cast));
	}

	@Test
	public void scanningAPilesQrCodeOpensItsChargeScreen() {
		backend.Backend.setBalance("demo01", 200);
		MainActivity main = start();
		main.findViewById(R.id.tv_scan).performClick();
		ScanActvity scan = (ScanActvity) AppDriver.follow();
		Camera camera = camera(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width*height*3/2 bytes; this one holds no code, so the scanner must
		// keep running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(scan.isFinishing());
		shadowOf(camera).invokePreviewCallback(qrFrame("PH11101", size.width, size.height));
		// A frame holding a pile's code ends the scanner at once, in the same callback.
		assertTrue(scan.isFinishing());

		ChargeActionActivity action = chargeScreen();
		assertTrue(AppDriver.texts(action).contains("濠江区政府充电站"));
		// The charge screen shows the balance that setBalance put at 200 above.
		assertTrue(AppDriver.texts(action).contains("可用金额：200.0元"));
	}

	@Test
	public void payingWithTheBalanceStartsTheCharge() {
		backend.Backend.setBalance("demo01", 200);
		// The tv_select_moneyt preset orders 10.0, well inside the 200 balance, so the balance
		// alone pays.
		ChargeOrderActivity order = order(scan(start(), "PH11501"), R.id.tv_select_moneyt);
		assertEquals("10.0元", text(order, R.id.tv_cast));
		ChargeStatusActivity status = payByBalance(order);
		assertEquals("下单成功！", ShadowToast.getTextOfLatestToast());
		View row = row(status, R.id.status_list, "站名：揭阳潮汕机场充电站");
		// texts(row) holds every text view of the row, so a status and the amount held are both
		// matched inside the one row.
		assertTrue(texts(row).contains("状态：充电中"));
		assertTrue(texts(row).contains("预扣金额：10.0元"));
	}

	@Test
	public void chargesInProgressListAnUnpaidOrderAndDeleteIt() {
		MainActivity main = start();
		ChargeStatusActivity status = unpaidOrder(main, "PH11601");
		View row = row(status, R.id.status_list, "站名：南澳岛充电站");
		assertTrue(texts(row).contains("状态：待支付"));
		// A long press on the row opens the delete confirmation that confirm() accepts.
		row.findViewById(R.id.longView).performLongClick();
		confirm();
		assertTrue(AppDriver.waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast())));
		// The list reloads after the delete; the row is polled until it is gone.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(status).contains("站名：南澳岛充电站")));
	}

	@Test
	public void liveDetailAndStopEndInTheFinishedOrder() {
		backend.Backend.setBalance("demo01", 200);
		ChargeStatusActivity status = payByBalance(order(scan(start(), "PH10902"), R.id.tv_select_moneyt));
		row(status, R.id.status_list, "站名：汕头站充电站").findViewById(R.id.longView).performClick();
		ChargeStatusDetailActivity detail = (ChargeStatusDetailActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("停止充电")));
		// The detail screen formats the amount with two decimals, where the progress list shows
		// one.
		assertTrue(AppDriver.texts(detail).contains("预扣金额：10.00元"));
		assertTrue(AppDriver.texts(detail).contains("支付方式：余额"));

		ChargeProInfoActivity done = stop(detail);
		List<String> texts = AppDriver.texts(done);
		assertTrue(texts.toString(), texts.contains("状态:已完成") && texts.contains("预扣金额：10.00元"));
		// 10.00 was held and the charge stopped at once, so almost all comes back: the refund only
		// has to begin with 9.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("退款金额：9.")));
		assertTrue(texts.contains("提交点评"));
	}

	@Test
	public void chargeHistoryInTwoTabsAndDelete() {
		MainActivity main = start();
		finishedOrder(main, "PH20101");
		// The tab switch is posted, so 100 ms of virtual time lets the My tab lay out before its
		// record entry is tapped.
		main.findViewById(R.id.tab_my).performClick();
		AppDriver.idle(100);
		main.findViewById(R.id.tv_user_record).performClick();
		ChargeRecordActivity records = (ChargeRecordActivity) AppDriver.follow();
		View row = row(records, R.id.ordert_list, "站名：深圳市民中心充电站");
		assertTrue(texts(row).contains("状态：已完成"));
		row.findViewById(R.id.longView).performLongClick();
		confirm();
		assertTrue(AppDriver.waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(records).contains("站名：深圳市民中心充电站")));
		// Deleted from the recent tab only: the history tab still lists it.
		records.findViewById(R.id.tv_select_pre).performClick();
		row(records, R.id.ordert_list, "站名：深圳市民中心充电站");
	}

	@Test
	public void aFinishedOrderTakesOneComment() {
		ChargeProInfoActivity done = finishedOrder(start(), "PH20201");
		done.findViewById(R.id.tv_commit_comment).performClick();
		// An empty comment is refused locally, before any request.
		assertEquals("提交内容不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) done.findViewById(R.id.et_comment)).setText("充电很快，车位好找");
		done.findViewById(R.id.tv_commit_comment).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(done).contains("我的点评：充电很快，车位好找")));
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		// After one comment the commit button is hidden, so no second comment can be sent.
		assertFalse(done.findViewById(R.id.tv_commit_comment).isShown());
	}

	@Test
	public void myCommentsEachOpenTheirOrder() {
		MainActivity main = start();
		ChargeProInfoActivity done = finishedOrder(main, "PH30101");
		((EditText) done.findViewById(R.id.et_comment)).setText("天河城停车方便");
		done.findViewById(R.id.tv_commit_comment).performClick();
		assertTrue(AppDriver.waitFor(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast())));

		main.findViewById(R.id.tab_my).performClick();
		AppDriver.idle(100);
		main.findViewById(R.id.tv_user_comment).performClick();
		MyCommentActivity comments = (MyCommentActivity) AppDriver.follow();
		View row = row(comments, R.id.comment_list, "天河城停车方便");
		assertTrue(texts(row).contains("天河城充电站"));
		ListView list = (ListView) comments.findViewById(R.id.comment_list);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		MyOrderCommentActivity order = (MyOrderCommentActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(order).contains("我的点评：天河城停车方便")));
		assertTrue(AppDriver.texts(order).contains("状态:已完成"));
	}

	@Test
	public void chargeFinishedPushOpensTheReviewPrompt() {
		MainActivity main = start();
		// The pile's finished order id, read from the intent that opened its screen; the push
		// carries it back.
		long ordId = finishedOrder(main, "PH40101").getIntent().getLongExtra("ordId", 0);
		// The push first reports shown with its text, then clicked with JSON custom content; with
		// ordId 42 that content is {"order_id":42}.
		Intent showed = new Intent("com.tencent.android.tpush.action.FEEDBACK").putExtra("type", "showed")
				.putExtra("content", "国贸充电站的充电已结束");
		Intent clicked = new Intent("com.tencent.android.tpush.action.FEEDBACK").putExtra("type", "clicked")
				.putExtra("custom_content", "{\"order_id\":" + ordId + "}");
		RuntimeEnvironment.getApplication().sendBroadcast(showed);
		RuntimeEnvironment.getApplication().sendBroadcast(clicked);
		// The receiver's work is posted to the main looper; 100 ms of virtual time runs it before
		// the started screen is looked for.
		AppDriver.idle(100);

		MyOrderCommentActivity prompt = (MyOrderCommentActivity) AppDriver.follow();
		Dialog dialog = null;
		// Dialogs from earlier screens are still in the list; the last shown one that has a
		// message view is taken.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.message) != null && d.isShowing()) {
				dialog = d;
			}
		}
		assertEquals("您的爱车充电完成，国贸充电站的充电已结束", text(dialog, R.id.message));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(prompt).contains("国贸充电站")));
		// The dialog's positive button opens the finished order with its comment area shown.
		dialog.findViewById(R.id.positiveButton).performClick();
		ChargeProInfoActivity review = (ChargeProInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(review).contains("状态:已完成")));
		assertTrue(review.findViewById(R.id.et_comment).isShown());
		review.findViewById(R.id.include_back).performClick();
		// Going back from a screen opened by the push starts MainActivity instead of just closing.
		assertEquals(MainActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	// ---- the rules these jobs rest on ----------------------------------------------------------

	@Test
	public void orderingNeedsAReadyPileAndAnAmount() {
		MainActivity main = start();
		ChargeActionActivity busy = scan(main, "PH10102");
		// The first tap only starts a check of the pile; nothing can be ordered before the pile's
		// status is known.
		busy.findViewById(R.id.bt_commit).performClick();
		assertEquals("正在检测充电桩状态...", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitFor(() -> "桩被占用".equals(text(busy, R.id.tv_status))));
		// Even with an amount chosen, a busy pile refuses the order with its status as the toast
		// and starts no screen.
		busy.findViewById(R.id.tv_select_moneyf).performClick();
		busy.findViewById(R.id.bt_commit).performClick();
		assertEquals("桩被占用", ShadowToast.getTextOfLatestToast());
		assertEquals(null, AppDriver.nextStarted());

		ChargeActionActivity ready = chargeScreen(scan(main, "PH11002"));
		ready.findViewById(R.id.bt_commit).performClick();
		// A ready pile still needs an amount; no preset was tapped on this screen.
		assertEquals("请选择或输入金额！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, AppDriver.nextStarted());

		// An unknown pile number opens no charge screen; the scanner's lookup answers with a
		// toast.
		scan(main, "PH99999");
		assertTrue(AppDriver.waitFor(() -> "未找到该充电桩".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void paymentBranches() {
		// With 5 on the account and the 10.0 preset, the pay screen reports 5.0 short: 10.0 - 5.0
		// = 5.0.
		backend.Backend.setBalance("demo01", 5);
		MainActivity main = start();
		ChargeActionActivity action = chargeScreen(scan(main, "PH50101"));
		ChargeOrderActivity order = orderFrom(action, R.id.tv_select_moneyt);
		assertTrue(AppDriver.texts(order).contains("账户余额：5.0元,还需要5.0元"));
		order.findViewById(R.id.bt_commit).performClick();
		// Balance alone cannot cover the order, so commit stops at a toast.
		assertEquals("余额不足！", ShadowToast.getTextOfLatestToast());

		// Balance and Alipay together: the pay password, then Alipay, which answers unpaid.
		order.findViewById(R.id.rl_zfb).performClick();
		// With Alipay added, commit asks for the pay password first; an empty entry is refused
		// locally and a wrong one by the backend.
		order.findViewById(R.id.bt_commit).performClick();
		Dialog pwd = ShadowDialog.getLatestDialog();
		pwd.findViewById(R.id.positiveButton).performClick();
		assertEquals("请输入支付密码!", ShadowToast.getTextOfLatestToast());
		((EditText) pwd.findViewById(R.id.et_get_pwd)).setText("654321");
		pwd.findViewById(R.id.positiveButton).performClick();
		assertTrue(AppDriver.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast())));
		order.findViewById(R.id.bt_commit).performClick();
		pwd = ShadowDialog.getLatestDialog();
		((EditText) pwd.findViewById(R.id.et_get_pwd)).setText("123456");
		pwd.findViewById(R.id.positiveButton).performClick();
		// The right password passes; the test's Alipay then answers cancelled, so the order screen
		// stays open.
		assertTrue(AppDriver.waitFor(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(order.isFinishing());

		// WeChat: not installed here; its answer reaches WXPayEntryActivity, which tells the order screen.
		AppDriver.nextStarted();
		action.findViewById(R.id.bt_commit).performClick();
		// Built directly to keep the controller for pause and resume around the WeChat answer;
		// endApp() does not know this screen.
		ActivityController<ChargeOrderActivity> wx = Robolectric.buildActivity(ChargeOrderActivity.class,
				AppDriver.nextStarted()).setup();
		AppDriver.waitFor(() -> AppDriver.texts(wx.get()).contains("账户余额：5.0元,还需要5.0元"));
		wx.get().findViewById(R.id.rl_wx).performClick();
		wx.get().findViewById(R.id.tv_my_money).performClick();
		wx.get().findViewById(R.id.bt_commit).performClick();
		// WeChat is not installed under Robolectric, so commit ends in this toast rather than a
		// payment screen.
		assertTrue(AppDriver.waitFor(() -> "您的微信版本不支持微信支付,请更新最新版本再操作！".equals(ShadowToast.getTextOfLatestToast())));
		// Paused while WXPayEntryActivity is in front, as when WeChat's answer arrives; on resume
		// the order screen acts on the answer.
		wx.pause();
		assertEquals("微信支付结果：支付已取消", wxAnswer(-2));
		wx.resume();
		assertFalse(wx.get().isFinishing());
		wx.pause();
		assertEquals("微信支付结果：支付成功", wxAnswer(0));
		wx.resume();
		// A success answer (code 0) finishes the order screen and starts the progress list; cancel
		// (code -2) left it open.
		assertTrue(wx.get().isFinishing());
		assertEquals(ChargeStatusActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// Alipay paid: its notification reaches the backend, which starts the charge; it stops as any other.
		AliPay.setResultForTest("resultStatus={9000};memo={};result={}");
		try {
			order.findViewById(R.id.bt_commit).performClick();
			pwd = ShadowDialog.getLatestDialog();
			((EditText) pwd.findViewById(R.id.et_get_pwd)).setText("123456");
			pwd.findViewById(R.id.positiveButton).performClick();
			assertTrue(AppDriver.waitFor(order::isFinishing));
			assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		} finally {
			AliPay.setResultForTest(null);
		}
		main.findViewById(R.id.tv_progress).performClick();
		// The backend started the charge from the payment notification, so it appears in progress
		// as charging.
		View paid = row((ChargeStatusActivity) AppDriver.follow(), R.id.status_list, "站名：人民广场充电站");
		assertTrue(texts(paid).contains("状态：充电中"));
		paid.findViewById(R.id.longView).performClick();
		ChargeStatusDetailActivity detail = (ChargeStatusDetailActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("停止充电")));
		// Stopped so the pile is left free.
		stop(detail);
	}

	@Test
	public void aChargeStopsOnlyWhenConfirmedAndCannotBeDeletedWhileCharging() {
		backend.Backend.setBalance("demo01", 200);
		// Paid from the balance with the tv_select_moneyf preset.
		ChargeStatusActivity status = payByBalance(order(scan(start(), "PH60101"), R.id.tv_select_moneyf));
		View row = row(status, R.id.status_list, "站名：牌坊街充电站");
		row.findViewById(R.id.longView).performLongClick();
		confirm();
		// A charging order survives the confirmed delete, and a toast asks for a stop first.
		assertTrue(AppDriver.waitFor(() -> "正在充电的订单不能删除，请先停止充电".equals(ShadowToast.getTextOfLatestToast())));

		row(status, R.id.status_list, "站名：牌坊街充电站").findViewById(R.id.longView).performClick();
		ChargeStatusDetailActivity detail = (ChargeStatusDetailActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("停止充电")));
		detail.findViewById(R.id.tv_commit_comment).performClick();
		// The negative button dismisses the stop confirmation; 300 ms of real time gives any
		// request a chance to answer before the checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		AppDriver.settle(300);
		assertFalse(detail.isFinishing());
		assertTrue(AppDriver.texts(detail).contains("状态：充电中"));
		// stop() then confirms for real and reaches the finished order.
		assertTrue(AppDriver.texts(stop(detail)).contains("状态:已完成"));
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** Logs demo01 in, then starts the app from its launcher into MainActivity. */
	private static MainActivity start() {
		// The login leaves screen starts queued; the empty loop pops all of them so follow() in
		// startIntoMain sees only the launcher's chain.
		AppDriver.login("demo01", "123456");
		while (AppDriver.nextStarted() != null) {
		}
		return AppDriver.startIntoMain();
	}

	/** The scanner's camera, opened once its preview surface exists. */
	private static Camera camera(ScanActvity scan) {
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder never reports its surface by itself; calling surfaceCreated on its
		// callbacks is what makes ScanActvity open the camera.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
		}
		try {
			// The opened camera is kept in a private field, read by reflection so the test can
			// feed its preview callback.
			Field f = ScanActvity.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			return (Camera) f.get(scan);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An NV21 preview frame showing the QR code of this text. */
	private static byte[] qrFrame(String text, int width, int height) {
		try {
			// Encoded at the preview size, so the code fills the frame the scanner decodes.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
			byte[] frame = new byte[width * height * 3 / 2];
			// 128 in the chroma half of NV21 means no colour; only the luma plane carries the
			// code.
			java.util.Arrays.fill(frame, (byte) 128);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// The first width*height bytes are luma, one per pixel: 16 for a dark module,
					// 235 for a light one.
					frame[y * width + x] = (byte) (m.get(x, y) ? 16 : 235);
				}
			}
			return frame;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Scans the pile's QR code from the index tab; returns the charge screen it opens. */
	private static ChargeActionActivity scan(MainActivity main, String pileNumber) {
		main.findViewById(R.id.tv_scan).performClick();
		ScanActvity scan = (ScanActvity) AppDriver.follow();
		Camera camera = camera(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is built at the camera's own preview size, so the scanner reads it as a full
		// frame.
		shadowOf(camera).invokePreviewCallback(qrFrame(pileNumber, size.width, size.height));
		return (ChargeActionActivity) AppDriver.follow();
	}

	/** The charge screen that was started last, once its pile is ready for an order. */
	private static ChargeActionActivity chargeScreen() {
		return chargeScreen((ChargeActionActivity) AppDriver.follow());
	}

	private static ChargeActionActivity chargeScreen(ChargeActionActivity action) {
		// The pile's state is fetched after the screen opens; orders are only taken once it reads
		// ready.
		assertTrue(AppDriver.waitFor(() -> "允许下单充电".equals(text(action, R.id.tv_status))));
		return action;
	}

	/** Picks the preset on a ready charge screen and goes to pay, once the balance is shown. */
	private static ChargeOrderActivity order(ChargeActionActivity action, int preset) {
		return orderFrom(chargeScreen(action), preset);
	}

	private static ChargeOrderActivity orderFrom(ChargeActionActivity action, int preset) {
		action.findViewById(preset).performClick();
		action.findViewById(R.id.bt_commit).performClick();
		ChargeOrderActivity order = (ChargeOrderActivity) AppDriver.follow();
		// The pay screen's balance line is filled from a request; paying before it arrives would
		// work on no balance.
		assertTrue(AppDriver.waitFor(() -> text(order, R.id.tv_my_money).startsWith("账户余额：")));
		return order;
	}

	/** Pays the whole order from the balance with the pay password; returns the progress screen. */
	/** Orders at this pile with Alipay, which answers cancelled, then opens the charges in progress. */
	private static ChargeStatusActivity unpaidOrder(MainActivity main, String pileNumber) {
		// Unlike payByBalance, commit here goes to Alipay with no password dialog; the test Alipay
		// answers cancelled, leaving the order pending.
		ChargeOrderActivity order = order(scan(main, pileNumber), R.id.tv_select_moneyf);
		order.findViewById(R.id.rl_zfb).performClick();
		order.findViewById(R.id.bt_commit).performClick();
		assertTrue(AppDriver.waitFor(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast())));
		main.findViewById(R.id.tv_progress).performClick();
		return (ChargeStatusActivity) AppDriver.follow();
	}

	private static ChargeStatusActivity payByBalance(ChargeOrderActivity order) {
		// Commit asks for the pay password in a dialog; demo01's is 123456.
		order.findViewById(R.id.bt_commit).performClick();
		Dialog pwd = ShadowDialog.getLatestDialog();
		((EditText) pwd.findViewById(R.id.et_get_pwd)).setText("123456");
		pwd.findViewById(R.id.positiveButton).performClick();
		// The pay screen finishes once the backend accepts the payment, then starts the progress
		// list.
		assertTrue(AppDriver.waitFor(order::isFinishing));
		return (ChargeStatusActivity) AppDriver.follow();
	}

	/** Stops the charge from its live detail, confirmed; returns the finished order's screen. */
	private static ChargeProInfoActivity stop(ChargeStatusDetailActivity detail) {
		// On the live detail screen this button is the stop button, guarded by a confirmation.
		detail.findViewById(R.id.tv_commit_comment).performClick();
		confirm();
		assertTrue(AppDriver.waitFor(detail::isFinishing));
		// The finished-order screen only opens after the stop answer; its status is polled because
		// its data loads after it starts.
		assertEquals("充电停止完成！", ShadowToast.getTextOfLatestToast());
		ChargeProInfoActivity done = (ChargeProInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(done).contains("状态:已完成")));
		return done;
	}

	/** Charges 5 yuan at the pile from the balance and stops at once; returns the finished order. */
	private static ChargeProInfoActivity finishedOrder(MainActivity main, String pileNumber) {
		// The balance is topped up first so the 5 yuan order cannot fail on what earlier tests
		// spent.
		backend.Backend.setBalance("demo01", 200);
		ChargeStatusActivity status = payByBalance(order(scan(main, pileNumber), R.id.tv_select_moneyf));
		// The row is matched by pile 01, which every scanned pile number here ends in.
		row(status, R.id.status_list, "桩号：01").findViewById(R.id.longView).performClick();
		ChargeStatusDetailActivity detail = (ChargeStatusDetailActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("停止充电")));
		return stop(detail);
	}

	private static void confirm() {
		// Accepts the latest dialog, which is the confirmation the tap before it opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
	}

	/** The shown row of the shown list with this id that holds this text, once it is there. */
	private static View row(Activity activity, int listId, String text) {
		// A one-element array carries the view out of the polling lambda.
		View[] found = new View[1];
		AppDriver.waitFor(() -> (found[0] = row(activity.getWindow().getDecorView(), listId, text)) != null);
		// waitFor gives up after 15 s without throwing; this turns that into a failure naming the
		// missing text.
		assertNotNull("no row with " + text, found[0]);
		return found[0];
	}

	private static View row(View v, int listId, String text) {
		// Only rows laid out as the list's children are searched, so a row scrolled off screen is
		// not found.
		if (v.getId() == listId && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), listId, text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike AppDriver.texts, this keeps hidden views and blank texts, so a row's texts are read
	 * whatever is currently shown.
	 */
	private static List<String> texts(View v) {
		List<String> out = new java.util.ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** WeChat hands its pay answer with this error code to WXPayEntryActivity; returns the message shown. */
	private static String wxAnswer(int errCode) {
		// The error code goes in the extra that WXPayEntryActivity reads as WeChat's answer.
		Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
				.putExtra("_wxapi_baseresp_errcode", errCode);
		WXPayEntryActivity entry = AppDriver.launch(WXPayEntryActivity.class, answer);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The result dialog must be closed with its positive button before WXPayEntryActivity
		// finishes.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish after the click is posted; 100 ms of virtual time runs it.
		AppDriver.idle(100);
		assertTrue(entry.isFinishing());
		return message;
	}

	// ---- issue #18 -----------------------------------------------------------------------------

	@Test
	public void aLatePowerPriceStaysWithThePowerPreset() {
		ChargeActionActivity action = chargeScreen(scan(start(), "PH10201"));
		action.findViewById(R.id.tv_select_power).performClick();
		action.findViewById(R.id.tv_select_powert).performClick();
		// The 10 kWh preview answers only after the switch to the time mode: no time is chosen there.
		action.findViewById(R.id.tv_select_time).performClick();
		// One second of real time lets the late price answer arrive in time mode.
		AppDriver.settle(1000);
		action.findViewById(R.id.bt_commit).performClick();
		// Commit in time mode asks for a time, so the late price was not taken as this mode's
		// amount.
		assertEquals("请选择或输入时间！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, AppDriver.nextStarted());
		action.findViewById(R.id.tv_select_power).performClick();
		action.findViewById(R.id.bt_commit).performClick();
		// Back in power mode the late answer is kept with the 10 kWh preset: 16.0 at this pile.
		assertEquals("16.0元", text(AppDriver.launch(ChargeOrderActivity.class, AppDriver.nextStarted()), R.id.tv_cast));
	}

	@Test
	public void aPendingOrdersDetailShowsTheChargeTimeOncePaid() {
		MainActivity main = start();
		row(unpaidOrder(main, "PH11401"), R.id.status_list, "站名：潮阳区充电站").findViewById(R.id.longView).performClick();
		// Built directly for pause and resume; it is not in AppDriver's list, so the test destroys
		// it at the end.
		ActivityController<ChargeStatusDetailActivity> detail = Robolectric.buildActivity(ChargeStatusDetailActivity.class,
				AppDriver.nextStarted()).setup();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail.get()).contains("状态：待支付")));
		assertFalse(detail.get().findViewById(R.id.sta_charge_time).isShown());
		// Alipay's server reports the payment later; back in front, the detail shows the charge time.
		AliPay.setResultForTest("resultStatus={9000};memo={};result={}");
		try {
			// The order id goes in out_trade_no, so the paid notification reaches this very order.
			new AliPay(null, null).pay("out_trade_no=\"" + detail.get().getIntent().getLongExtra("ordId", 0)
					+ "\"&total_fee=\"5.00\"&notify_url=\"http%3A%2F%2Fapi.service.example%2Fpay%3Ft%3Dalipay_notify\"");
		} finally {
			AliPay.setResultForTest(null);
		}
		// Pausing and resuming makes the detail screen load again, now seeing the order paid and
		// charging.
		detail.pause().resume();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail.get()).contains("停止充电")));
		assertTrue(detail.get().findViewById(R.id.sta_charge_time).isShown());
		detail.pause().stop().destroy();
	}

	@Test
	public void theProgressScreenOfflineBeforeLoginShowsTheNetworkError() {
		AppDriver.network(false);
		try {
			ChargeStatusActivity status = AppDriver.launch(ChargeStatusActivity.class, null);
			AppDriver.settle(300);
			assertTrue(status.findViewById(R.id.include_network_layout).isShown());
			assertEquals("请检查网络！", ShadowToast.getTextOfLatestToast());
			// Without a login the progress screen also starts the login screen after its network
			// error.
			assertEquals(cn.pelledor.ui.my.LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		} finally {
			// The saved network is given back even if an assertion fails, so later tests are
			// online.
			AppDriver.network(true);
		}
	}

	@Test
	public void recentChargesAfterADeleteAndAnEmptyLastPage() {
		backend.Backend.setBalance("demo01", 200);
		MainActivity main = start();
		ChargeActionActivity action = scan(main, "PH10801");
		ChargeProInfoActivity done = null;
		// 16 orders make a full first page of 15 plus one on the next page.
		for (int i = 0; i < 16; i++) {
			ChargeStatusActivity status = payByBalance(order(action, R.id.tv_select_moneyf));
			row(status, R.id.status_list, "站名：龙湖科技园充电站").findViewById(R.id.longView).performClick();
			ChargeStatusDetailActivity detail = (ChargeStatusDetailActivity) AppDriver.follow();
			assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("停止充电")));
			AppDriver.settle(300); // its first refresh answers too, not after the stop
			done = stop(detail);
		}
		// The finished order opened as from the history list: no comment area there.
		ChargeProInfoActivity.startStatusDetail(main, done.getIntent().getLongExtra("ordId", 0), ChargeProInfoActivity.FROM_PRE);
		ChargeProInfoActivity pre = (ChargeProInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(pre).contains("状态:已完成")));
		assertFalse(pre.findViewById(R.id.et_comment).isShown());

		// Other tests' orders count too: the whole list is counted, then cut down to 16 orders.
		ListView list = records(main);
		loadMore(list);
		// The count covers every order of demo01, from other tests too, so it can exceed 16.
		assertTrue(AppDriver.waitFor(() -> AppDriver.count(list) > 15));
		int orders = AppDriver.count(list);
		ListView again = records(main);
		// Deletes down to 16: with 20 orders this deletes 4.
		for (int i = orders; i > 16; i--) {
			deleteFirst(again);
		}
		loadMore(again);
		// Load-more brings the 16th order on the second page.
		assertTrue(AppDriver.waitFor(() -> AppDriver.count(again) == 16));
		// A delete after load-more reloads from the first page; the now empty second page keeps the list.
		deleteFirst(again);
		// The delete reloads only the first page: 15 rows, as after a fresh open.
		assertEquals(15, AppDriver.count(again));
		assertTrue(again.isShown());
		loadMore(again);
		AppDriver.settle(500);
		// The second page is empty now; the list still holds its 15 rows and stays shown.
		assertEquals(15, AppDriver.count(again));
		assertTrue(again.isShown());
	}

	/** Opens the charge records from the My tab; returns the recent tab's list once it shows its first page. */
	private static ListView records(MainActivity main) {
		main.findViewById(R.id.tab_my).performClick();
		AppDriver.idle(100);
		main.findViewById(R.id.tv_user_record).performClick();
		// The row's parent is the list view itself, found by a station that these tests order at.
		ListView list = (ListView) row(AppDriver.follow(), R.id.ordert_list, "站名：龙湖科技园充电站").getParent();
		// A first page holds 15 orders; the list is returned only once it is full.
		assertTrue(AppDriver.waitFor(() -> AppDriver.count(list) == 15));
		return list;
	}

	/** Scrolls the list to its end and taps its load-more footer. */
	private static void loadMore(ListView list) {
		// Scrolling to the last item lays out the footer, which findViewById can then reach among
		// the list's children.
		list.setSelection(list.getCount() - 1);
		AppDriver.idle(100);
		list.findViewById(R.id.xlistview_footer_content).performClick();
	}

	/** Deletes the list's first shown order, confirmed, and waits for the list to reload. */
	private static void deleteFirst(ListView list) {
		list.setSelection(0);
		AppDriver.idle(100);
		// The toast count taken before the delete tells a new toast from one left over by an
		// earlier delete with the same text.
		int toasts = ShadowToast.shownToastCount();
		row(list.getRootView(), R.id.ordert_list, "站名：龙湖科技园充电站").findViewById(R.id.longView).performLongClick();
		confirm();
		// Done once a new toast has shown and the confirmation is gone, so the next delete's
		// confirm() cannot hit this dialog.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts && !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
	}
}
