/*
 * Shows the details of one charging order and lets the user comment on it and add or remove its
 * station as a favorite. The order id and the entry point arrive as intent extras read in init,
 * which sends the detail request; the reply comes back through onSuccessful, where token 11 parses
 * the order and hands it to initData to fill the views. initData also stores the order in ord, and
 * setFavorite does nothing until that has happened. The favorite and comment requests reply
 * through the same callback: the favorite replies flip ord.is_favorites and the icon, and a
 * successful comment reloads the detail.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.MainActivity;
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

public class ChargeProInfoActivity extends BaseActivity implements View.OnClickListener, UICallBack {
	private int from = FROM_NEAR;// 从哪里进入本页面的，默认从附近进入
	public static final int FROM_NEAR = 2;
	public static final int FROM_PRE = 3;
	/**
	 * Stays 0 when the launching intent carries no "ordId" extra.
	 */
	private long ordId = 0;
	/**
	 * Set only by the startStatusDetail launcher; it makes back navigation also open the main
	 * screen.
	 */
	boolean isNotify = false;
	ImageView headIv,favoriteIv = null;
	private TextView staNameTv,staStatusTv,staTimeTv,staNoTv,priceTv,chargeNumTv,
	yuMoneyTv,castedMoneyTv,tuiMoneyTv,orderedTv,payTv,amountTv;
	TextView countTv,commitTv,saleTimeTv,salePriceTv,chargeTimeTv;
	EditText commentEt;
	OrderInfo ord = null;
	/**
	 * Assigned only by the token-15 reply.
	 */
	Dialog stopDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_proinfo);
		init();
	}

	private void init() {
		ordId = getIntent().getLongExtra("ordId", 0L);
		from = getIntent().getIntExtra("from", FROM_NEAR);
		// The extra is an int flag, not a boolean: only the value 1 counts.
		isNotify = getIntent().getIntExtra("isnotify", 0) == 1;
		findViewById(R.id.include_back).setOnClickListener(this);
		favoriteIv = (ImageView) findViewById(R.id.include_more_iv);
		favoriteIv.setVisibility(View.VISIBLE);
		favoriteIv.setOnClickListener(this);
		favoriteIv.setImageResource(R.drawable.icon_tool_favorite);
		commitTv = (TextView) findViewById(R.id.tv_commit_comment);
		findViewById(R.id.info_contain).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("充电详情");
		headIv = (ImageView) findViewById(R.id.sta_pro_pic);
		staNameTv = (TextView) findViewById(R.id.sta_name);
		staTimeTv = (TextView) findViewById(R.id.sta_ord_time);
		staNoTv = (TextView) findViewById(R.id.sta_no);
		staStatusTv = (TextView) findViewById(R.id.sta_status);
		priceTv = (TextView) findViewById(R.id.sta_price);
		chargeNumTv = (TextView) findViewById(R.id.sta_charge_nums);
		yuMoneyTv = (TextView) findViewById(R.id.sta_yumoney);
		castedMoneyTv = (TextView) findViewById(R.id.sta_casted_money);
		tuiMoneyTv = (TextView) findViewById(R.id.sta_tui_money);
		orderedTv = (TextView) findViewById(R.id.sta_charge_num);
		payTv = (TextView) findViewById(R.id.sta_pay);
		amountTv = (TextView) findViewById(R.id.sta_amount);
		saleTimeTv = (TextView) findViewById(R.id.sale_time);
		salePriceTv = (TextView) findViewById(R.id.sale_price);
		chargeTimeTv = (TextView) findViewById(R.id.sta_charge_time);
		countTv = (TextView) findViewById(R.id.tv_count);
		// Starts at the full allowance of 140 before any text is typed.
		refreshCount(140);
		commentEt = (EditText) findViewById(R.id.et_comment);
		commentEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining allowance is 140 minus the current length, recomputed on every edit.
				refreshCount(140 - commentEt.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}});
		findViewById(R.id.tv_commit_comment).setOnClickListener(this);
		// The request goes out before the FROM_PRE check below; that check only hides the comment
		// input and its button.
		httpGetDetail();
		if (from == FROM_PRE) {
			findViewById(R.id.info_contain).setVisibility(View.GONE);
			commitTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the hint text and colors only the number: the span starts after the prefix and stops
	 * two characters before the end, so the trailing unit text stays plain. For count 140 the
	 * string has 10 characters, and the span [5, 8) covers "140".
	 */
	private void refreshCount(int count) {
		String prefix = "您可以输入";
		String all = prefix + count + "个字";
		SpannableString sb = new SpannableString(all);
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)),  prefix.length(), all.length() -2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countTv.setText(sb);
	}
	
	
	private void httpGetDetail() {
		showProgressDialog("正在加载数据...");
		// Token 11 routes the reply to the detail branch of onSuccessful; from is sent along with
		// the order id.
		GApp.instance().getWtHttpManager().getChargeDetail(this, from, ordId, 11);
	}
	
	/**
	 * Fills every detail view from the parsed order and keeps it in ord, which the favorite
	 * actions and their replies read.
	 */
	private void initData(final OrderInfo order) {
		ord = order;
		staNameTv.setText(order.Fsta_name);
		staTimeTv.setText("下单时间："+order.Ford_time);
		staNoTv.setText("桩号："+order.Fpile_no);
		String statusStr = "状态:" + order.Fstatus;
		SpannableString sp = new SpannableString(statusStr);
		// Colors only the status value, from the end of the label to the end of the string.
		sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), "状态:".length(), statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		staStatusTv.setText(sp);
		priceTv.setText("价格："+StringUtil.getCast2(order.Fprice)+"元/度");
		// The unit of Fvalue follows Fvalue_type: hours for pay-by-time, kWh for pay-by-energy,
		// and currency for anything else.
		if(order.Fvalue_type==ChargeOrderActivity.TYPE_PAY_BY_TIME){//充电时间
		chargeNumTv.setText("计量：" + order.Fvalue + "小时");
	} else if(order.Fvalue_type==ChargeOrderActivity.TYPE_PAY_BY_DU){//充电电量   2
		chargeNumTv.setText("计量：" + order.Fvalue + "度");
	} else {//充电金额
		chargeNumTv.setText("计量：" + order.Fvalue + "元");
	}
		yuMoneyTv.setText("预扣金额：" + StringUtil.getCast2(order.Ford_amount) + "元");

		castedMoneyTv.setText("已充金额：" + StringUtil.getCast2(order.Fchg_amount) + "元");
		orderedTv.setText("已充电量：" + order.Fchg_kw + "度");
		tuiMoneyTv.setText("退款金额：" + StringUtil.getCast2(order.Frefund_amount) + "元");
		// Any other Fpay_type leaves payTv with whatever text it already had.
		if ("2".equals(order.Fpay_type)) {
			payTv.setText("支付方式：余额");
		}else if ("3".equals(order.Fpay_type)) {
			payTv.setText("支付方式：集团号");
		}else if ("4".equals(order.Fpay_type)) {
			payTv.setText("支付方式：支付宝");
		}else if ("5".equals(order.Fpay_type)) {
			payTv.setText("支付方式：微信");
		}
		amountTv.setText("使用余额：" + StringUtil.getCast2(order.Fpay_remain) + "元");
		ImageLoader.getInstance().displayImage(order.Flogo_url_app, headIv);
		// A discount price is shown only when Fdisc_price is neither empty nor null.
		if (!"".equals(order.Fdisc_price)&&order.Fdisc_price!=null) {
			String priceStr = "优惠价:";
			priceStr +=  StringUtil.getCast2(order.Fdisc_price)+ "元/度";
			salePriceTv.setText(priceStr);
		} else {
			salePriceTv.setText("暂无优惠价");
		}
		// The time window is shown when getTime1 is non-null, getTime2 is non-empty and the
		// discount price is not "0".
		if (order.getTime1()!=null&&!"".equals(order.getTime2())&&!"0".equals(order.Fdisc_price)) {
			String cx = "优惠时段：";
			String time1 = order.getTime1();
			String time2 = order.getTime2();
			cx += time1+"至"+time2;
			saleTimeTv.setText(cx);
		} else {
			saleTimeTv.setText("暂无优惠");
		}
		// The end time goes through getTime as well, which returns null for an empty or null
		// Fend_time.
		if (order.Fbegin_time!=null&&!"".equals(order.Fbegin_time)) {
			chargeTimeTv.setText("充电时间："+getTime(order.Fbegin_time)+" 至 "+getTime(order.Fend_time));
		} else {
			chargeTimeTv.setText("充电时间：");
		}
		if (order.Fis_comment == 1) {//0：未评论；1：已评论
			TextView cmt = (TextView) findViewById(R.id.sta_charge_mycomment);
			cmt.setVisibility(View.VISIBLE);
			// An order already commented on shows the posted comment and hides the input area and
			// its submit button.
			findViewById(R.id.info_contain).setVisibility(View.GONE);
			findViewById(R.id.tv_commit_comment).setVisibility(View.GONE);
			cmt.setText("我的点评：" + order.Fcomment);
		} else {
			findViewById(R.id.sta_charge_mycomment).setVisibility(View.GONE);
		}
		if (order.is_favorites == 1) { //1：有收藏
			favoriteIv.setSelected(true);
		} else {
			favoriteIv.setSelected(false);
		}
		
	}
	
	/**
	 * Returns everything from index 10 onward, so the input needs at least ten characters; a
	 * 19-character value yields its last 9. Null or empty input gives null.
	 */
	private String getTime(String dateStr) {
		if (dateStr != null  && !"".equals(dateStr)) {
			return dateStr.substring(10, dateStr.length());
		}
		return null;
	}

	public static void startChargeProInfo(Activity activity, long ordId, int from) {
		Intent intent = new Intent(activity,
				ChargeProInfoActivity.class);
		intent.putExtra("ordId", ordId);
		intent.putExtra("from", from);
		activity.startActivity(intent);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity. The isnotify
	 * extra makes back navigation reopen the main screen.
	 */
	public static void startStatusDetail(Context context, long ordId, int from) {
		Intent intent = new Intent(context,
				ChargeProInfoActivity.class);
		intent.putExtra("ordId", ordId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", from);
		intent.putExtra("isnotify", 1);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Any click first dismisses the progress dialog, including clicks that open a new one just
		// below.
		dismissDialog();
		switch (v.getId()) {
		case R.id.include_back:
			this.onBackPressed();
			break;
		case R.id.include_more_iv:
			setFavorite();
			break;
		case R.id.tv_commit_comment:
			String comment = commentEt.getText().toString();
			// An empty comment only shows a toast; no request is sent.
			if (comment == null||"".equals(comment)) {
				ToastUtil.showShort("提交内容不能为空！");
				return;
			}
			showProgressDialog("正在提交...");
			// Token 13 routes the reply to the comment branch of onSuccessful.
			GApp.instance().getWtHttpManager().addComment(this, ordId,comment, 13);
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * ord.is_favorites picks between delete and add. The token passed with each request chooses
	 * the matching branch in onSuccessful.
	 */
	public void setFavorite() {
		if (ord != null) {
			showProgressDialog("请稍后...");
			if (ord.is_favorites == 1) {//有收藏记录
				GApp.instance().getWtHttpManager().delFavorite(this, ord.staId, DEL_FAVORITE);
			}else {
				GApp.instance().getWtHttpManager().addFavorite(ChargeProInfoActivity.this, ord.staId, ADD_FAVORITE);
			}
		}

	}

	@Override
	public void onCancel(int token) {}

	private static final int ADD_FAVORITE = 1;
	private static final int DEL_FAVORITE = 2;
	/**
	 * Tokens: 1 and 2 are favorite add and delete, 11 is the detail load, 13 is the comment
	 * submit, 15 shows a dialog kept in stopDialog. A null resultData is ignored in every branch.
	 */
	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		case ADD_FAVORITE:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("已成功收藏！");
					favoriteIv.setSelected(true);
					// Keeping ord in step with the server makes the next tap send the opposite
					// request.
					ord.is_favorites = 1;
				}else {
					// Code -2 opens the login screen with request code 42, and the server message
					// is still shown.
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this, 42);	
					}
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case DEL_FAVORITE:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("已取消收藏！");
					ord.is_favorites = 0;
					favoriteIv.setSelected(false);
				}else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
			
		case 11:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					OrderParser p = (OrderParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					// This local shadows the ord field; initData assigns the field.
					OrderInfo ord = p.order;
					if (ord != null) {
						initData(ord);
					}
				}else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		
		case 13:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("评论成功！");
					commentEt.setText("");
					// Reloading the detail makes initData see the order as commented, so it shows
					// the new comment and hides the input.
					httpGetDetail();
				}else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 15:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					stopDialog = OptionDialog.showSingleDialog(this, null, "提交成功，正在停止", null, null, null, null, false);
				}else {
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
		// The same toast appears for every token, and the progress dialog is dismissed so the
		// screen is not left blocked.
		ToastUtil.showShort("网络故障！");
		dismissDialog();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When the screen was opened from a notification, the main screen is started before this
		// one finishes.
		if (isNotify) {
			MainActivity.startMainActivity(this);
		}
		this.finish();
	}
}
