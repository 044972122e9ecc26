/*
 * Lets the user top up their account balance. On open it checks account security; only when both a
 * mobile number and a pay password are set does it load and show the balance, otherwise it sends
 * the user to bind a phone or set a password and checks again on return. Submitting an amount asks
 * the server for payment parameters for the chosen type, then hands them to the Alipay SDK on a
 * worker thread or to PayOption for WeChat; the Alipay result comes back through mHandler. Server
 * replies all arrive in onSuccessful and are told apart by token: 239 check, 235 balance, 267
 * order.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.Payparser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.SecurityParser;
import cn.pelledor.ui.common.PayOption;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.WxPayHelper;

import com.alipay.android.app.sdk.AliPay;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PayToAccountActivity extends BaseActivity implements
		View.OnClickListener, UICallBack, IWXAPIEventHandler {
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	TextView moneyTv;
	EditText moneyEt;
	/**
	 * Amount parsed from the input on submit; sent with the order request and added to myMoney in
	 * onResume.
	 */
	double money = 0;
	double myMoney = 0;
	/**
	 * Payment type sent to the server; select sets 2, 3 or 4, and only 2 and 3 start a payment.
	 */
	int type = 2;
	Dialog optionDialog = null;
	WxPayHelper wxPay = null;
	/** 微信支付 **/
	private IWXAPI api;

	/**
	 * Created on the main thread, so results posted from the payment thread are handled there.
	 * Both codes are treated alike: status "9000" sets RESULT_OK and closes, any other status sets
	 * RESULT_CANCELED and shows the status text.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
				if (result != null) {
					if ("9000".equals(result.getStatus())) {
						// 支付成功
						setResult(Activity.RESULT_OK);
						ToastUtil.showShort("支付成功！");
						finish();
					} else {
						setResult(Activity.RESULT_CANCELED);
						ToastUtil.showShort(result.getStatusText());
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_account);
		// Cleared here so a flag left over from before does not change the balance in the first
		// onResume.
		GApp.instance().isPay = false;
		init();
	}

	private void init() {
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("余额充值");
		moneyTv = (TextView) findViewById(R.id.tv_account_money);
		findViewById(R.id.bt_goto_wx).setOnClickListener(this);
		findViewById(R.id.bt_goto_zfb).setOnClickListener(this);
		findViewById(R.id.bt_goto_yl).setOnClickListener(this);
		findViewById(R.id.bt_commit).setOnClickListener(this);
		moneyEt = (EditText) findViewById(R.id.et_money);
		// The security check runs first; the balance is fetched only from its reply.
		httpGetCheck();
	}

	private void httpGetAccountMoney() {
		showProgressDialog("正在获取账户余额...");
		GApp.instance().getWtHttpManager()
				.getAccountMoney(this, 235);
	}

	private void httpGetCheck() {
		showProgressDialog("正在检测账号安全...");
		GApp.instance().getWtHttpManager()
				.checkSecurity(this, 239);
	}

	private void httpAddAccountMoney() {
		showProgressDialog("正在获取服务器验证...");
		GApp.instance()
				.getWtHttpManager()
				.addAccountMoney(this, type, money, 267);
	}

	/**
	 * Maps a button to a type and shows only that button's tick: 1 gives 2, 2 gives 3, 3 gives 4.
	 */
	private void select(int option) {
		switch (option) {
		case 1:
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_yl_status).setVisibility(View.INVISIBLE);
			type = 2;
			break;
		case 2:
			findViewById(R.id.right_wx_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_yl_status).setVisibility(View.INVISIBLE);
			type = 3;
			break;
		case 3:
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_yl_status).setVisibility(View.VISIBLE);
			type = 4;
			break;
		}

	}

	/**
	 * The context is cast to Activity, so callers must pass one; the result goes to the caller's
	 * onActivityResult.
	 */
	public static void startActivity(Context context, int requestCode) {
		Intent intent = new Intent(context, PayToAccountActivity.class);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_commit:
			String mny = moneyEt.getText().toString();
			// Empty input is rejected here, and input such as "abc" in the catch below; in both
			// cases no request is sent.
			if (mny != null && !"".equals(mny)) {
				// Registers with WeChat before the order is requested, whichever type is chosen.
				api.registerApp(WX_APP_ID);
				try {
					money = Double.parseDouble(mny);
				} catch (NumberFormatException e) {
					ToastUtil.showShort("请输入金额！");
					break;
				}
				httpAddAccountMoney();
			} else {
				ToastUtil.showShort("请输入金额！");
			}
			break;
		case R.id.include_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.bt_goto_zfb:
			select(1);
			break;
		case R.id.bt_goto_wx:
			select(2);
			break;
		case R.id.bt_goto_yl:
			select(3);
			break;
		}
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		// Closes the progress dialog for every token before the reply is handled.
		dismissDialog();
		switch (token) {
		case 239:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					SecurityParser check = (SecurityParser) resultData.inflater();
					check.parser(resultData.getDataStr());
					// Both flags must be 1 to go on. A missing mobile number is handled before a
					// missing pay password; both routes use request code 34.
					if (check.isSetMobile == 1 && check.isSetPayPwd == 1) {
						httpGetAccountMoney();
					} else {
						if (check.isSetMobile == 0) {
							optionDialog = OptionDialog.showSingleDialog(this, "提示",
									"您还没有绑定手机号码，请先去绑定", "确定", "取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											optionDialog.dismiss();
											BindActivity.startBindForResultActivity(
													PayToAccountActivity.this,
													34);
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											optionDialog.dismiss();
											finish();
										}
									}, true);
						} else {
							if (check.isSetPayPwd == 0) {
								PayPasswordActivity.startPayPwdActivity(this,
										34);
							}
						}
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this,
								34);
					}
				}
			}
			break;
		case 235:
			boolean isOK = false;

			if (resultData != null) {
				isOK = true;
			}

			// isOK keeps resultData from being used when it is null.
			if (isOK && resultData.isSuccess()) {
				JSONObject json;
				try {
					json = new JSONObject(resultData.getDataStr());
					if (json != null && !"".equals(json)) {
						if (json.has("remain")) {
							// "remain" is read as a number and shown with "元"; a value of 12.5
							// shows "12.5元".
							myMoney = Double.parseDouble(json
									.optString("remain"));
							moneyTv.setText(myMoney + "元");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				if (resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 267:
			boolean isOk1 = false;
			if (resultData != null) {
				isOk1 = true;
			}
			if (isOk1 && resultData.isSuccess()) {
				Payparser parser = (Payparser) resultData.inflater();
				parser.parser(resultData.getDataStr());
				// An empty or null param starts no payment; type 4 starts none either.
				if (parser.param != null && !"".equals(parser.param)) {
					if (type == 2) {
						payByZFB(parser.param);
					} else if (type == 3) {
						payWX(parser.param);
					}
				}
			} else {
				if (resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("网络故障！");
	}

	/**
	 * alipay.pay returns its result string directly, so it runs on its own thread and posts the
	 * result to mHandler with RQF_PAY.
	 */
	private void payByZFB(final String orderInfo) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				AliPay alipay = new AliPay(PayToAccountActivity.this, mHandler);

				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/** 微信支付 **/
	private void payWX(String param) {

		PayOption.instance().init(this).pay(param);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {

	}

	/**
	 * When isPay is set, the entered amount is added locally first and then replaced by the server
	 * balance; with myMoney 10 and money 5 it shows "15.0元" until the reply arrives.
	 */
	protected void onResume() {
		super.onResume();
		if (GApp.instance().isPay) {
			myMoney += money;
			moneyTv.setText(myMoney + "元");
			httpGetAccountMoney();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 34 is used by binding, pay password and login: RESULT_OK runs the security check
		// again, any other result closes the screen.
		if (requestCode == 34) {
			if (resultCode == Activity.RESULT_OK) {
				httpGetCheck();
			} else {
				finish();
			}
		}
	}
}
