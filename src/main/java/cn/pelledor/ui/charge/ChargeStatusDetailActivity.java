/*
 * Shows the live detail of one charging order, refreshes it on a timer while the screen is in
 * front, and lets the user favorite the station or stop the charge. Every server call goes through
 * the shared HTTP manager with this activity as the UICallBack. onSuccessful dispatches on the
 * integer token each call passed: 11 for the detail, 15 for stop, 16 for the status check, 17 for
 * the post-stop detail, and 1 and 2 for favorites. Stopping is a chain in which a successful 15
 * starts 16, and a successful 16 starts the 17 poll. The fields isUpdate and isStop are the flags
 * these paths share with the timer.
 */
package cn.pelledor.ui.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.OrderInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.OrderParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ChargeStatusDetailActivity extends BaseActivity implements View.OnClickListener ,UICallBack{

	/**
	 * Origin codes passed in the "from" extra; the first detail request and the timer refreshes
	 * forward this value to the server.
	 */
	public final static int FROM_STATUS = 1;
	public final static int FROM_NEAR = 2;
	public final static int FROM_PRE = 3;
	private int from = FROM_STATUS;
	/**
	 * Read from the "ordId" extra; 0 if the extra is absent. Every request on this screen is keyed
	 * by it.
	 */
	private long ordId = 0;


	ImageView headIv;
	TextView chargeTimeTv;
	private TextView staNameTv;
	private TextView staNoTv;
	private TextView staStatusTv;
	private TextView staProTv;
	private TextView priceTv;
	private TextView chargeNumTv;
	private TextView yuMoneyTv;
	private TextView castedMoneyTv;
	private TextView tuiMoneyTv;
	private TextView orderedTv;
	private TextView payTv;
	private TextView amountTv;
	TextView saleTimeTv;
	TextView salePriceTv;

	TextView commitTv;
	private static final int ADD_FAVORITE = 1;
	private static final int DEL_FAVORITE = 2;

	/**
	 * Stays 0 until the first detail arrives, then becomes 2, so the station logo is loaded once
	 * and not on every timer refresh.
	 */
	int loadnum = 0;

	/**
	 * Set only by the cancel button of the checking dialog, after which httpGetOrderDetail sends
	 * nothing and the 17 poll ends; nothing here sets it back.
	 */
	boolean isStop = false;

	ImageView favoriteIv;
	/**
	 * Null until the first detail succeeds; setFavorite does nothing while it is null, and the
	 * favorite handlers update its is_favorites so the next tap picks the opposite request.
	 */
	OrderInfo ord = null;

	/**
	 * Holds whichever dialog of the stop flow is showing, so each later step and onNetError can
	 * dismiss it.
	 */
	Dialog stopDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_status_detail);
		init();
	}

	private void init() {
		ordId = getIntent().getLongExtra("ordId",0);
		from = getIntent().getIntExtra("from", FROM_STATUS);
		findViewById(R.id.include_back).setOnClickListener(this);
		
		//收藏
		favoriteIv = (ImageView)findViewById(R.id.include_more_iv);
		favoriteIv.setVisibility(View.VISIBLE);
		favoriteIv.setOnClickListener(this);
		favoriteIv.setImageResource(R.drawable.icon_tool_favorite);
		
		commitTv = (TextView) findViewById(R.id.tv_commit_comment);
		((TextView)findViewById(R.id.include_title)).setText("充电进度详情");
		commitTv.setBackgroundColor(Color.RED);
		headIv = (ImageView) findViewById(R.id.sta_pro_pic);
		chargeTimeTv = (TextView)findViewById(R.id.sta_charge_time);

		staNameTv = (TextView)findViewById(R.id.sta_name);
		staNoTv = (TextView)findViewById(R.id.sta_no);
		staStatusTv = (TextView)findViewById(R.id.sta_status);
		staProTv = (TextView)findViewById(R.id.sta_chg_pro);
		priceTv = (TextView)findViewById(R.id.sta_price);
		chargeNumTv = (TextView)findViewById(R.id.sta_charge_nums);
		yuMoneyTv = (TextView)findViewById(R.id.sta_yumoney);
		castedMoneyTv = (TextView)findViewById(R.id.sta_casted_money);
		tuiMoneyTv = (TextView)findViewById(R.id.sta_tui_money);
		orderedTv = (TextView)findViewById(R.id.sta_charge_num);
		payTv = (TextView)findViewById(R.id.sta_pay);
		amountTv = (TextView)findViewById(R.id.sta_amount);
		saleTimeTv = (TextView)findViewById(R.id.sale_time);
		salePriceTv = (TextView)findViewById(R.id.sale_price);

		commitTv.setVisibility(View.GONE);
		findViewById(R.id.tv_commit_comment).setOnClickListener(this);
		// The initial load passes 0 so a progress dialog is shown; timer refreshes pass 1 and load
		// silently.
		httpGetDetail(0);
	}

	private void httpGetDetail(int ishide) {
		if(ishide==0)showProgressDialog("正在加载数据...");
		GApp.instance().getWtHttpManager().getChargeDetail(this,from,ordId, 11);
	}

	private void initData(OrderInfo order){
		ord = order;
		staNameTv.setText(order.Fsta_name);
		staNoTv.setText("桩号："+order.Fpile_no);
		String statusStr = "状态："+order.Fstatus;
		
		SpannableString sb1 = new SpannableString(statusStr);
		sb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), "状态：".length(), statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		staStatusTv.setText(sb1);
		
		DecimalFormat df = new DecimalFormat("##.##");
		// DecimalFormat "##.##" keeps at most two decimals and drops trailing zeros, so 33.333
		// prints as "33.33" and 25.0 as "25".
		double progress = order.Fchg_amount/order.Ford_amount*100.0F;
		String chargeStr = "进度：" + df.format(progress) + "%";
		SpannableString sb = new SpannableString(chargeStr);
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), "进度：".length(), chargeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		staProTv.setText(sb);
		// The text is set below, where an end time still missing is handled.
		if (order.Fbegin_time==null||"".equals(order.Fbegin_time)){
			chargeTimeTv.setVisibility(View.GONE);
		}else{
			chargeTimeTv.setVisibility(View.VISIBLE);
		}
		priceTv.setText("价格："+order.Fprice+"元/度");
		if (order.Fvalue_type == ChargeOrderActivity.TYPE_PAY_BY_TIME){
			chargeNumTv.setText("计量："+order.Fvalue+"小时");
		}else if(order.Fvalue_type == ChargeOrderActivity.TYPE_PAY_BY_DU){
			chargeNumTv.setText("计量："+order.Fvalue+"度");
		}else{
			chargeNumTv.setText("计量："+order.Fvalue+"元");
		}
		yuMoneyTv.setText("预扣金额："+StringUtil.getCast2(order.Ford_amount)+"元");
		castedMoneyTv.setText("已充金额："+StringUtil.getCast2(order.Fchg_amount)+"元");
		orderedTv.setText("已充电量："+StringUtil.getCast2(order.Fchg_kw)+"度");
		tuiMoneyTv.setText("退款金额："+StringUtil.getCast2(order.Frefund_amount)+"元");
		// Codes "2" to "5" each get a label; any other code leaves payTv with its previous text.
		if("2".equals(order.Fpay_type)){
			payTv.setText("支付方式：余额");
		}else if("3".equals(order.Fpay_type)){
			payTv.setText("支付方式：集团号");
		}else if ("4".equals(order.Fpay_type)){
			payTv.setText("支付方式：支付宝");
		}else if("5".equals(order.Fpay_type)){
			payTv.setText("支付方式：微信");
		}
		amountTv.setText("使用余额："+StringUtil.getCast2(order.Fpay_remain)+"元");

		// The stop button is shown only for Fchg_status 2 or 3; every other status hides it again
		// on each refresh.
		if(order.Fchg_status!=2&&order.Fchg_status!=3){
			commitTv.setVisibility(View.GONE);
		}else{
			commitTv.setVisibility(View.VISIBLE);
		}

		if(loadnum==0){
			ImageLoader.getInstance().displayImage(order.Flogo_url_app,headIv);
			loadnum = 2;
		}
		if(!"".equals(order.Fdisc_price)&&order.Fdisc_price!=null){//disc_price
			String priceStr = "优惠价:";
			priceStr += StringUtil.getCast2(order.Fdisc_price);
			priceStr += "元/度";
			salePriceTv.setText(new SpannableString(priceStr));
		}else{
			salePriceTv.setText("暂无优惠价");
		}
		// No time range is shown if the first time is null, the second is empty, or the discount
		// price is the string "0".
		if(order.getTime1() == null || "".equals(order.getTime2()) || "0".equals(order.Fdisc_price)){
			saleTimeTv.setText("暂无优惠");
		}else{
			String cx = "优惠时段：";
			String time1 = order.getTime1();
			String time2 = order.getTime2();
			cx += time1 + "至" + time2;
			saleTimeTv.setText(new SpannableString(cx));
		}
		if(order.is_favorites == 1){
			favoriteIv.setSelected(true);
		}else{
			favoriteIv.setSelected(false);
		}

		// The charge time: a missing or "null" end time is shown as blank.
		if (order.Fbegin_time==null||"".equals(order.Fbegin_time)){
			chargeTimeTv.setText("充电时间：");
		}else{
			if(order.Fend_time == null || "null".equals(order.Fend_time) || "".equals(order.Fend_time)){
				// The blank is written back into the order, so ord also holds "" instead of null
				// or "null".
				order.Fend_time = "";
				chargeTimeTv.setText("充电时间："+getTime(order.Fbegin_time)+" 至 "+order.Fend_time);
			}else{
				chargeTimeTv.setText("充电时间："+getTime(order.Fbegin_time)+" 至 "+getTime(order.Fend_time));
			}
		}
	}
	private String getTime(String dateStr){
		// Drops the first ten characters, so a "yyyy-MM-dd HH:mm:ss" value becomes " HH:mm:ss"
		// with its leading space. Null or empty input returns null.
		if(dateStr!=null&&!"".equals(dateStr)) return dateStr.substring(10, dateStr.length());
		return null;
	}

	/**
	 * from is one of FROM_STATUS, FROM_NEAR or FROM_PRE and is sent with the detail request.
	 */
	public static void startChargeStatusDetail(Context context,long ordId,int from){//FROM_STATUS , FROM_NEAR FROM_PRE
		Intent it = new Intent(context,ChargeStatusDetailActivity.class);
		it.putExtra("ordId", ordId);
		it.putExtra("from",from);
		context.startActivity(it);
	}

	@Override
	public void onClick(View view) {
		dismissDialog();
		switch (view.getId()) {
		case R.id.include_back:
			finish();
			break;
		case R.id.include_more_iv:
			setFavorite();
			break;
		case R.id.tv_commit_comment:

			// The positive button sends the stop request; the result arrives as token 15.
			stopDialog = OptionDialog.showSingleDialog(ChargeStatusDetailActivity.this, "停止充电警告", "是否停止充电", "确定", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					httpStopCharge();
					stopDialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopDialog.dismiss();
				}
			});

			break;
		default:
			break;
		}
	}

	public void setFavorite()
	{
		// Before the first detail arrives, the tap is ignored.
		if(ord != null){
			showProgressDialog("请稍后...");
			if (ord.is_favorites == 1) {	//已收藏
				GApp.instance().getWtHttpManager().delFavorite(this, ord.staId, DEL_FAVORITE);
			} else {	//未收藏
				GApp.instance().getWtHttpManager().addFavorite(this, ord.staId, ADD_FAVORITE);
			}
		}
	}


	private void httpStopCharge(){
		showProgressDialog("正在提交停止请求...");
		GApp.instance().getWtHttpManager().stopCharge(this, ordId, 15);
	}

	private void httpCheckCharge(){
		GApp.instance().getWtHttpManager().getChargeSingleOrderStatus(this, new long[]{ordId}, 16);
	}

	private void httpGetOrderDetail(){
		if(!isStop)GApp.instance().getWtHttpManager().getChargeDetail(this, FROM_NEAR, ordId, 17);
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		case ADD_FAVORITE:	//添加收藏
			if(resultData!=null){
				if (resultData.isSuccess()) {
					ToastUtil.showShort("已成功收藏！");
					favoriteIv.setSelected(true);
					ord.is_favorites = 1;
				} else {
					// A code of -2 also opens the login screen with request code 42; the server
					// message is toasted in either case.
					if(resultData.code == -2){
						LoginActivity.startLoginActivity(this, 42);
					}

					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case DEL_FAVORITE:	//取消收藏
			if(resultData!=null){
				if (resultData.isSuccess()) {
					ToastUtil.showShort("已取消收藏！");
					ord.is_favorites = 0;
					favoriteIv.setSelected(false);
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 11:{	//充电详情
			if(resultData!=null){
				if (resultData.isSuccess()) {
					// The parser comes from the result itself and is cast to OrderParser; its
					// order is read after parsing the data string.
					OrderParser p = (OrderParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					OrderInfo order = p.order;
					if(order!=null){
						initData(order);
					}else{
						// A missing order, whether on the first load or a timer refresh, sends the
						// user to ChargeProInfoActivity and closes this screen.
						ChargeProInfoActivity.startChargeProInfo(this, ordId, FROM_NEAR);
						this.finish();
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		}
		case 15:{	//停止充电
			if(resultData!=null){
				if (resultData.isSuccess()) {
					// A successful stop request only means the server accepted it; the status
					// check under token 16 follows.
					httpCheckCharge();
					stopDialog = OptionDialog.showSingleDialog(this, null, "提交成功，正在停止", null, null, null, null, false);
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		}
		case 16:{	//检测订单状态
			if(resultData!=null){
				if (resultData.isSuccess()) {
					// Clearing isUpdate makes the refresh timer cancel itself at its next tick, so
					// token 11 refreshes no longer run during the stop check.
					isUpdate = false;
					if(stopDialog!=null)stopDialog.dismiss();
					stopDialog = OptionDialog.showSingleDialog(this, "检测状态", "正在检测...", null, "取消", null, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopDialog.dismiss();
							isStop = true;
						}
					}, false);
					// The post-stop detail request always asks as FROM_NEAR, whatever origin
					// opened the screen.
					httpGetOrderDetail();
				} else {
					ToastUtil.showShort(resultData.messageDes);
					stopDialog.dismiss();
				}
			}
			break;
		}
		case 17:{	//停止后查询订单详情
			if(resultData!=null){
				if (resultData.isSuccess()) {
					OrderParser p = (OrderParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					OrderInfo order = p.order;
					if(order!=null){
						// An order in the reply ends the flow: the result is RESULT_OK,
						// ChargeProInfoActivity opens, and this screen finishes.
						if(stopDialog!=null)stopDialog.dismiss();
						ToastUtil.showShort("充电停止完成！");
						setResult(Activity.RESULT_OK);
						ChargeProInfoActivity.startChargeProInfo(this, ordId, FROM_NEAR);
						this.finish();
					}else{
						// A missing order or a failed reply is re-requested at once with no delay.
						// This continues until an order arrives, a network error occurs, or cancel
						// sets isStop.
						httpGetOrderDetail();
					}
				}else {
					httpGetOrderDetail();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		// Any network error, for any token, closes the stop-flow dialog and the progress dialog.
		// It also clears isUpdate, so timer refreshes stop until the next onResume.
		if(stopDialog!=null) stopDialog.dismiss();
		ToastUtil.showShort("网络故障");
		isUpdate = false;
		dismissDialog();
	}

	/**
	 * True only from onResume until onPause, a network error or a successful status check; the
	 * timer task reads it on its own thread.
	 */
	boolean isUpdate = false;

	@Override
	protected void onResume() {
		super.onResume();
		isUpdate = true;
		// Each resume builds a new timer, so its first refresh fires at once.
		initTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isUpdate = false;
	}

	@SuppressLint("HandlerLeak")
	public Handler update = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			httpGetDetail(1);
		};
	};

	Timer timer = null;
	//定时刷新充电详情，页面不可见时停止
	private void initTimer(){
		// Cancelling the previous timer keeps two timers from refreshing at the same time after
		// repeated resumes.
		if(timer!=null) timer.cancel();
		timer = new Timer();
		final Timer own = timer;
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				// Once onPause, a network error or the stop-status check clears isUpdate, the
				// timer cancels itself at its next tick instead of being cancelled from outside.
				// It cancels its own timer: onResume may already have put a new one in the field.
				if(isUpdate){
					update.sendEmptyMessage(1);
				}else{own.cancel();}
			}
		};
		// The first refresh fires at once, then every Global.TIMEOUT_REFRESH milliseconds.
		timer.schedule(task, 0, Global.TIMEOUT_REFRESH);
	}
}
