/*
 * Shows the detail of one charging order and lets the user add its station to favourites or remove
 * it. init reads the order id and a notify flag from the intent, may show a charge-finished
 * dialog, and requests the detail with token 11. onSuccessful routes each reply by token: the
 * detail fills the views through initData and is stored in ord, which setFavorite needs. Favourite
 * replies update both ord.is_favorites and the icon's selected state, so the next tap sends the
 * opposite request, and when the screen was opened from a notification, going back launches the
 * start-up screen.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.StartUpActivity;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.OrderInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.OrderParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.charge.ChargeOrderActivity;
import cn.pelledor.ui.charge.ChargeProInfoActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyOrderCommentActivity extends BaseActivity implements
		View.OnClickListener, UICallBack {
	/**
	 * Request tokens for the favourite calls; they share one int space with 11 and 13 in
	 * onSuccessful, so any new token must not reuse these values.
	 */
	private static final int ADD_FAVORITE = 1;
	private static final int DEL_FAVORITE = 2;

	TextView commitTv;
	EditText commentEt;
	ImageView headIv;
	private TextView staNameTv;
	private TextView staTimeTv;
	private TextView staNoTv;
	private TextView staStatusTv;
	private TextView priceTv;
	private TextView chargeNumTv,tuiMoneyTv;
	private TextView yuMoneyTv;
	private TextView countTv;
	private TextView amountTv;
	TextView saleTimeTv;
	TextView salePriceTv;
	private TextView castedMoneyTv;
	private TextView orderedTv;
	private TextView payTv;
	TextView chargeTimeTv;
	private String ordId="";
	/**
	 * True only when the intent extra isnotify equals 1, as set by startMyOrderInfo; it controls
	 * the opening dialog and the back behaviour.
	 */
	boolean isNotify = false;
	ImageView favoriteIv = null;


	/**
	 * Null until the detail reply arrives; setFavorite does nothing while it is null, and the
	 * favourite handlers write back into it.
	 */
	OrderInfo ord = null;
	Dialog notifyDialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_proinfo);
		init();
	}

	private void init() {
		ordId = getIntent().getStringExtra("ordId");
		int nid = getIntent().getIntExtra("isnotify", 0);
		isNotify = nid == 1 ? true : false;
		findViewById(R.id.include_back).setOnClickListener(this);
		// The header's more icon serves as the favourite toggle.
		findViewById(R.id.include_more_iv).setVisibility(View.VISIBLE);

		commitTv = (TextView) findViewById(R.id.tv_commit_comment);
		favoriteIv = (ImageView) findViewById(R.id.include_more_iv);
		favoriteIv.setVisibility(View.VISIBLE);
		favoriteIv.setOnClickListener(this);
		favoriteIv.setImageResource(R.drawable.icon_tool_favorite);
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

		findViewById(R.id.info_contain).setVisibility(View.GONE);
		commitTv.setVisibility(View.GONE);

		if (isNotify) { // 判断是否从通知跳转过来的
			// Appends the text saved under the notify preference key to the dialog message; it is
			// empty when nothing was saved.
			String tip = PrefManager.getPrefString("notify", "");
			notifyDialog = OptionDialog.showSingleDialog(this, "充电完成", "您的爱车充电完成，"
					+ tip, "去点评", "知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Long.valueOf needs ordId to be numeric text, otherwise it throws
					// NumberFormatException.
					ChargeProInfoActivity.startStatusDetail(
							MyOrderCommentActivity.this, Long.valueOf(ordId),
							ChargeProInfoActivity.FROM_NEAR);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyDialog.dismiss();
				}
			}, false);
		}

		httpGetDetail();
	}

	private void httpGetDetail() {
		showProgressDialog("正在加载数据...");
		GApp.instance().getWtHttpManager()
				.getOrderDetail(this, ordId, 11);
	}

	public void setFavorite() {
		if (ord != null) {
			showProgressDialog("请稍后...");
			// An is_favorites value of 1 means the station is already saved, so the tap removes
			// it; any other value adds it.
			if (ord.is_favorites == 1) {
				GApp.instance()
						.getWtHttpManager()
						.delFavorite(this, ord.staId,
								DEL_FAVORITE);
			} else {
				GApp.instance()
						.getWtHttpManager()
						.addFavorite(this, ord.staId,
								ADD_FAVORITE);
			}
		}
	}

	private void initData(OrderInfo order) {
		ord = order;

		staNameTv.setText(order.Fsta_name);
		staTimeTv.setText("下单时间：" + order.Ford_time);
		staNoTv.setText("桩号：" + order.Fpile_no);
		// Colours only the status value. The span runs from the end of the three-character prefix
		// to the end of the string, so a two-character value is covered from index 3 to 5.
		String statusStr = "状态:" + order.Fstatus;
		SpannableString sp = new SpannableString(statusStr);
		sp.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.color_orange)),
				"状态:".length(), statusStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		staStatusTv.setText(sp);

		priceTv.setText("价格：" + StringUtil.getCast2(order.Fprice) + "元/度");

		yuMoneyTv.setText("预扣金额：" + StringUtil.getCast2(order.Ford_amount)
				+ "元");
		castedMoneyTv.setText("已充金额：" + StringUtil.getCast2(order.Fchg_amount)
				+ "元");
		// Fvalue_type picks the unit: hours for pay-by-time, 度 for pay-by-degree, and yuan for any
		// other type.
		if (order.Fvalue_type == ChargeOrderActivity.TYPE_PAY_BY_TIME) {
			chargeNumTv.setText("计量：" + order.Fvalue + "小时");
		} else if (order.Fvalue_type == ChargeOrderActivity.TYPE_PAY_BY_DU) {
			chargeNumTv.setText("计量：" + order.Fvalue + "度");
		} else {
			chargeNumTv.setText("计量：" + order.Fvalue + "元");
		}
		orderedTv.setText("已充电量：" + order.Fchg_kw + "度");


		tuiMoneyTv.setText("退款金额："+StringUtil.getCast2(order.Frefund_amount)+"元");

		// Pay types "2" to "5" map to balance, group number, Alipay and WeChat; any other code
		// leaves payTv with its layout text.
		if ("2".equals(order.Fpay_type)) {
			payTv.setText("支付方式：余额");
		} else if ("3".equals(order.Fpay_type)) {
			payTv.setText("支付方式：集团号");
		} else if ("4".equals(order.Fpay_type)) {
			payTv.setText("支付方式：支付宝");
		} else if ("5".equals(order.Fpay_type)) {
			payTv.setText("支付方式：微信");
		}

		amountTv.setText("使用余额：" + StringUtil.getCast2(order.Fpay_remain)
				+ "元");

		ImageLoader.getInstance().displayImage(order.Flogo_url_app, headIv);

		// Shows the discount price only when Fdisc_price is non-null and non-empty; the empty
		// check runs first but is null-safe because equals is called on the literal.
		if (!"".equals(order.Fdisc_price) && order.Fdisc_price != null) {

			String priceStr = "优惠价:";
			priceStr = priceStr
					+ StringUtil.getCast2(order.Fdisc_price) + "元/度";
			salePriceTv.setText(new SpannableString(priceStr));
		} else {
			salePriceTv.setText("暂无优惠价");
		}

		// The discount period needs a start time, a non-empty end time and a discount price other
		// than "0".
		if (order.getTime1() != null && !"".equals(order.getTime2())
				&& !"0".equals(order.Fdisc_price)) {
			String disStr = "优惠时段：" + order.getTime1() + "至" + order.getTime2();
			saleTimeTv.setText(new SpannableString(disStr));
		} else {
			saleTimeTv.setText("暂无优惠");
		}

		// The end time also passes through getTime, so it too must be null, empty or at least ten
		// characters long.
		if (order.Fbegin_time != null && !"".equals(order.Fbegin_time)) {
			chargeTimeTv.setText("充电时间：" + getTime(order.Fbegin_time) + " 至 "
					+ getTime(order.Fend_time));
		} else {
			chargeTimeTv.setText("充电时间：");
		}

		// An order that already has a comment shows the saved comment and keeps the detail block
		// and commit button hidden.
		if (order.Fis_comment == 1) {
			TextView cmt = (TextView) findViewById(R.id.sta_charge_mycomment);
			cmt.setVisibility(View.VISIBLE);
			findViewById(R.id.info_contain).setVisibility(View.GONE);
			findViewById(R.id.tv_commit_comment).setVisibility(View.GONE);
			cmt.setText("我的点评：" + order.Fcomment);
		} else {
			findViewById(R.id.sta_charge_mycomment).setVisibility(View.GONE);
		}

		if (order.is_favorites == 1) {
			favoriteIv.setSelected(true);
		} else {
			favoriteIv.setSelected(false);
		}

	}

	/**
	 * Drops the first ten characters and keeps the rest, so a 19-character timestamp yields its
	 * last nine. Non-empty text shorter than ten characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String getTime(String d) {
		return (d != null && !"".equals(d)) ? d.substring(10, d.length())
				: "";
	}

	public static void startOrderInfo(Activity a, String pid) {
		Intent it = new Intent(a, MyOrderCommentActivity.class);
		it.putExtra("ordId", pid);
		it.putExtra("isnotify", 0);
		a.startActivity(it);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; isnotify set to 1
	 * turns on the notification dialog and the back-to-start-up path.
	 */
	public static void startMyOrderInfo(Context a, String pid) {
		Intent it = new Intent(a, MyOrderCommentActivity.class);
		it.putExtra("ordId", pid);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("isnotify", 1);
		a.startActivity(it);
	}

	@Override
	public void onClick(View view) {
		// Hides any progress dialog before handling the tap, so a new favourite request starts
		// with a fresh one.
		dismissDialog();
		switch (view.getId()) {
		case R.id.include_back:
			onBackPressed();
			break;
		case R.id.include_more_iv:
			setFavorite();
			break;
		default:
			break;
		}

	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		case 11:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					OrderParser p = (OrderParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					OrderInfo order = p.order;
					if (order != null) {
						initData(order);
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 13:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("评论成功！");
					commentEt.setText("");
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		// ord is already set here, because setFavorite sends these requests only after the detail
		// has loaded.
		case ADD_FAVORITE:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("已成功收藏！");
					favoriteIv.setSelected(true);
					ord.is_favorites = 1;
				} else {
					// Code -2 opens login with request code 42, and the server message is still
					// shown.
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this,
								42);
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
				} else {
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
		// Shows the same generic message whatever the token.
		ToastUtil.showShort("网络故障！");
		dismissDialog();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// From a notification, sets the app-wide notify flag and launches the start-up screen
		// before this screen finishes.
		if (isNotify) {
			GApp.instance().isNotify = true;
			StartUpActivity.startUp(this);
			finish();
		}
		finish();
	}

}
