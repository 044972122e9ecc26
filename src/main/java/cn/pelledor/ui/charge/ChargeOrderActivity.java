/*
 * Android screen that takes a charging order's amount and pricing details from its Intent, fetches
 * the user's account balance, lets the user choose how to pay, and submits the order over HTTP.
 * The choice lives in pay_type, pay_remain (the part taken from the balance) and pay_amount (the
 * rest, paid externally). onClick and the two select methods set these fields, showPwdDialog
 * collects a password, and httpPay sends them. Replies reach onSuccessful, keyed by token 234 for
 * the balance and 26 for the order; Alipay results come back through mHandler, and a GApp flag
 * reset in onCreate is checked in onResume.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.PayOption;
import cn.pelledor.ui.my.Result;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import com.alipay.android.app.sdk.AliPay;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeOrderActivity extends BaseActivity implements View.OnClickListener, UICallBack{

	private static final int RQF_PAY = 1;

	private static final int RQF_LOGIN = 2;
	
	/**
	 * The select methods switch on the literals 2 to 5, which match these codes, so changing a
	 * value here breaks those switches.
	 */
	public static int  CODE_ALL_MONEY = 2;
	public static int  CODE_COMPAY = 3;
	public static int  CODE_ALIPAY  = 4;
	public static int  CODE_WECHAT = 5;
	public static int  CODE_BANK = 6;
	
	/**
	 * value_type defaults to TYPE_PAY_BY_MONEY when the extra is missing and is forwarded
	 * unchanged to addItemOrder, together with value.
	 */
	public static int TYPE_PAY_BY_MONEY = 1;
	public static int TYPE_PAY_BY_DU = 2;
	public static int TYPE_PAY_BY_TIME = 3;
	
	private TextView accountTv;
	
	ImageView accountPay ;

	private TextView castTv;
	

	/**
	 * Order total in yuan, read from the "money" extra; every split below is computed against it.
	 */
	double money = 0.00;
	String pileNumber = "";
	String disc_time1 = "";
	String disc_time2 = "";
	String pileId = "0";
	double price = 0.00 ;
	double disc_price = 0.00; 
	/**
	 * Stays empty when no balance is used, in which case httpPay runs without the password dialog.
	 */
	String pay_password = "";
	double pay_remain =0.00;
	double pay_amount = 0.00;
	
	private int pay_type = CODE_ALL_MONEY;
	double ord_amount = 0.00;	
	
	int value_type = 0;
	int value = 0;
	
	/**
	 * Account balance from the token 234 reply; it stays 0 until that reply arrives, so taps
	 * before then behave as if the balance were empty.
	 */
	double remain = 0.00;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_next);
		GApp.instance().isPay = false;
		init();
	}

	private void init() {
		Intent it = getIntent();
		pileId = it.getStringExtra("pileId");
		// finish() does not return early, so the rest of init still runs and the balance request
		// is still sent.
		if (StringUtil.isEmptyString(pileId)) {
			finish();
		}
		disc_time1 = it.getStringExtra("disc_time1");
		disc_time2 = it.getStringExtra("disc_time2");
		price = it.getDoubleExtra("price",0);
		disc_price = it.getDoubleExtra("disc_price",0);
		
		value_type = it.getIntExtra("value_type", TYPE_PAY_BY_MONEY);
		value = it.getIntExtra("value", 0);
		
		
		
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("充电支付");
		money = getIntent().getDoubleExtra("money", 0);

		castTv = (TextView)findViewById(R.id.tv_cast);
		castTv.setText(String.valueOf(money) + "元" );

		accountTv = (TextView) findViewById(R.id.tv_my_money);
		accountTv.setOnClickListener(this);
		
		accountPay = (ImageView)findViewById(R.id.right_cash_status);
		accountPay.setOnClickListener(this);
		findViewById(R.id.rl_zfb).setOnClickListener(this);
		findViewById(R.id.rl_wx).setOnClickListener(this);
		findViewById(R.id.rl_jt).setOnClickListener(this);
		findViewById(R.id.bt_commit).setOnClickListener(this);
		// The reply comes back through onSuccessful with token 234, which fills remain and the
		// balance text.
		httpGetAccountMoney();

	}

	private void httpGetAccountMoney() {
		showProgressDialog("正在获取账户余额...");
		GApp.instance().getWtHttpManager().getAccountMoney(this, 234);
	}

	/**
	 * context is cast to Activity, so it must be one; the caller's onActivityResult receives code
	 * with RESULT_OK or RESULT_CANCELED.
	 */
	public static void startActivity(Context context, double money, String pileId,
			Double price,double disc_price,int value_type,int value,String disc_time1,
			String disc_time2,int code) {
		Intent it = new Intent(context, ChargeOrderActivity.class);
		it.putExtra("money", money);
		it.putExtra("price", price);
		it.putExtra("pileId", pileId);
		it.putExtra("disc_price", disc_price);
		it.putExtra("value_type", value_type);
		it.putExtra("value", value);
		it.putExtra("disc_time1", disc_time1);
		it.putExtra("disc_time2", disc_time2);
		((Activity) context).startActivityForResult(it,code);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_commit:
			// Example: money 50, remain 30, balance indicator shown, Alipay chosen gives
			// pay_remain 30 and pay_amount 20, then the password dialog. With the indicator
			// hidden, pay_remain is 0, pay_amount is 50, and httpPay runs at once with an empty
			// password.
			if(accountPay.getVisibility()==View.VISIBLE){
				
				if(money>=remain){
					pay_remain = remain;
				}else{
					pay_remain =money;
				}
			}else{
				pay_remain = 0.00;
			}
			// select(3) hides the balance indicator, so pay_remain is already 0 here and the
			// password is always requested.
			if(pay_type == CODE_COMPAY){
				pay_amount = 0.00;
				showPwdDialog();
			}else if (pay_type == CODE_ALL_MONEY) {
				// Balance-only payment needs a positive balance that covers the whole of money;
				// otherwise nothing is sent.
				if(remain>0&&remain>=money){
					pay_remain = money;
					showPwdDialog();
				}else{
					ToastUtil.showShort("余额不足！");
				}
				
			} else{
				pay_amount = money -pay_remain;
				if(pay_remain>0){
					showPwdDialog();
				}else {
					pay_password = "";
					httpPay();
				}
			} 
			
			
			break;
		case R.id.include_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// With 0 < remain < money, the tap toggles the balance part of a combined payment and
		// leaves pay_type unchanged. For example, with money 50 and remain 30, pay_remain switches
		// between 30 and 0. A balance covering money switches to balance-only.
		case R.id.tv_my_money:
		case R.id.right_cash_status:
			if(remain>0&&remain>=money){
				pay_amount = 0.00;
				pay_remain = money;
			} 
				
			if(remain>0&&remain<money){
				selectWithPartialBalance(CODE_ALL_MONEY);
				
				
			}else if(remain>0){
				pay_amount = 0.00;
				pay_type = CODE_ALL_MONEY;
				select(pay_type);
			}else{
				ToastUtil.showShort("余额不足！");
			}
			break;
		case R.id.rl_zfb:
			pay_type = CODE_ALIPAY;
			// With a partial balance, the balance indicator keeps its state so the balance and
			// Alipay combine; otherwise select hides it and clears pay_remain.
			if(remain >0&&remain<money){
				selectWithPartialBalance(pay_type);
			}else{
				select(pay_type);
			}
			break;
		case R.id.rl_wx:
			pay_type = CODE_WECHAT;
			if(remain >0&&remain<money){
				selectWithPartialBalance(pay_type);
			}else{
				select(pay_type);
			}
			break;
		case R.id.rl_jt:
			pay_type = CODE_COMPAY;
			select(pay_type);
			break;
		
		}
	}
	/**
	 * The same dialog is dismissed both before a new one is shown and in httpPay, so at most one
	 * password dialog stays open.
	 */
	Dialog dialog;
	EditText pwdEt ;
	private void showPwdDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		View pwdView = LayoutInflater.from(this).inflate(R.layout.view_pay_pwd, null);
		TextView tipTv = (TextView) pwdView.findViewById(R.id.tv_pay_pwd_tip);
		tipTv.setText("充电完成后，剩余金额将退还您的支付账号");
		pwdEt = (EditText) pwdView.findViewById(R.id.et_get_pwd);
		dialog = OptionDialog.showCustomViewDialog(this, "请输入您的支付密码", pwdView, "确定", "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input only shows a toast; no request is sent and the stored password is
				// unchanged.
				String pw = pwdEt.getText().toString();
				if (pw == null || "".equals(pw)) {
					ToastUtil.showShort("请输入支付密码!");
				} else {
					pay_password = pw;
					ChargeOrderActivity.this.dialog.dismiss();
					httpPay();
				}

			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChargeOrderActivity.this.dialog.dismiss();
			}
		});

	}
	
	/**
	 * Shows exactly one method indicator and hides the rest; pay_remain becomes money for
	 * balance-only and 0 for every other method.
	 */
	private void select(int payType) {
		switch (payType) {
		case 2:
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.INVISIBLE);
			accountPay.setVisibility(View.VISIBLE);
			pay_remain =money;
			break;
		case 3:
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.VISIBLE);
			accountPay.setVisibility(View.INVISIBLE);
			pay_remain =0.00;
			
			break;
		case 4:
			
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.INVISIBLE);
			accountPay.setVisibility(View.INVISIBLE);
			pay_remain =0.00;
			break;
		case 5:
			
			findViewById(R.id.right_wx_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.INVISIBLE);
			accountPay.setVisibility(View.INVISIBLE);
			pay_remain =0.00;
			break;
		}
	}
	
	/**
	 * Case 2 toggles the balance indicator (GONE or VISIBLE) and pay_remain (0 or remain). Cases 4
	 * and 5 only move the external indicator and leave the balance state and pay_remain alone,
	 * which is what makes a combined payment possible.
	 */
	private void selectWithPartialBalance(int payType){
		switch (payType) {
		case 2:
			if(accountPay.getVisibility()==View.VISIBLE){
				accountPay.setVisibility(View.GONE);
				pay_remain =0.00;
			}else{
				accountPay.setVisibility(View.VISIBLE);
				pay_remain =remain;
			}
			
			break;
		case 3:
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.VISIBLE);
			accountPay.setVisibility(View.INVISIBLE);
			pay_remain =0.00;
			
			break;
		case 4:
			
			findViewById(R.id.right_wx_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.INVISIBLE);
			break;
		case 5:
			
			findViewById(R.id.right_wx_status).setVisibility(View.VISIBLE);
			findViewById(R.id.right_zfb_status).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_jt_status).setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	
	/**
	 * Nothing in this class reads a result from this call; the screen closes for this path only
	 * through the check in onResume.
	 */
	private void payWX(String param) {
		PayOption.instance().init(this).pay(param);
	}

	private void httpPay() {
		// The button stays disabled until onSuccessful or onNetError re-enables it, which blocks
		// double submission.
		findViewById(R.id.bt_commit).setEnabled(false);
		if (dialog != null) {
			dialog.dismiss();
		}
		ord_amount = money;
		// pay_amount is recomputed here, overriding the value set in onClick; for example, money
		// 50 and pay_remain 30 send 20.
		pay_amount = money - pay_remain;
		
		
		
		double mpay_amount = pay_amount ;
		if(pay_type == CODE_COMPAY){
			mpay_amount = 0.00;
		}
		
		showProgressDialog("正在提交订单...");
		GApp.instance().getWtHttpManager().addItemOrder(this, pileId, price, disc_price, disc_time1, disc_time2, value_type, value, ord_amount, pay_type, mpay_amount,pay_remain, pay_password, 26);
	}
	@Override
	public void onCancel(int token) {
	}
	@SuppressWarnings("unused")
	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		case 234:
			findViewById(R.id.bt_commit).setEnabled(true);
			// A null reply makes success false, and the short-circuit keeps resultData.isSuccess()
			// from being called on null.
			boolean success = resultData == null ? false : true;
			success = success && resultData.isSuccess();
			if (success) {
				try {
					JSONObject obj = new JSONObject(resultData.getDataStr());
					if(obj!=null&&!"".equals(obj)&&obj.has("remain")){
						
						remain = obj.optDouble("remain");
						// Example: remain 30 and money 50 show the balance plus "还需要20.0元"; any
						// remain of at least 50 shows the balance alone.
						if(remain<money){
							double less = money - remain;
							accountTv.setText("账户余额："+remain+"元,还需要"+less+"元");
						}else {
							accountTv.setText("账户余额："+remain+"元");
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
		// Balance and CODE_COMPAY orders count as complete once the server accepts them. Alipay
		// and CODE_WECHAT need a non-empty data.payParams string inside the reply's JSON; if it is
		// missing or empty, nothing further happens and the screen stays with the button enabled.
		case 26:
			findViewById(R.id.bt_commit).setEnabled(true);
			if (resultData != null) {
				if (resultData.isSuccess()) {
					if (pay_type== CODE_ALL_MONEY) {
						setResult(RESULT_OK);
						ToastUtil.showShort("下单成功！");
						ChargeStatusActivity.startActivity(ChargeOrderActivity.this);
						finish();
					}  else if(pay_type == CODE_COMPAY){
						setResult(RESULT_OK);
						ToastUtil.showShort("下单成功！");
						ChargeStatusActivity.startActivity(ChargeOrderActivity.this);
						finish();
					} else if (pay_type == CODE_ALIPAY) {
						JSONObject json;
						String orderInfo;
						try {
							json = new JSONObject(resultData.getDataStr());
							JSONObject dataJson = json.getJSONObject("data");
							orderInfo = dataJson.optString("payParams");
							if(orderInfo!=null&&!"".equals(orderInfo)){
								payByZFB(orderInfo);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						

					} else if (pay_type == CODE_WECHAT) {
						JSONObject json;
						String orderInfo;
						try {
							json = new JSONObject(resultData.getDataStr());
							JSONObject dataJson = json.getJSONObject("data");
							orderInfo = dataJson.optString("payParams");
							if(orderInfo!=null&&!"".equals(orderInfo)){
								payWX(orderInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						

					} 

				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Fires for both requests, so a failed balance fetch also re-enables the commit button and
	 * leaves remain at 0.
	 */
	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		findViewById(R.id.bt_commit).setEnabled(true);
		ToastUtil.showShort("请检查网络");
	}

	/**
	 * The Handler is created with the activity on the main thread, so result handling touches
	 * views safely. A status of "9000" counts as success and closes the screen; any other status
	 * sets RESULT_CANCELED and shows the status text, leaving the screen open for another attempt.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
				 if(result!=null){
					 // Unlike the other success paths, Alipay success does not open
					 // ChargeStatusActivity.
					 if("9000".equals(result.getStatus())){
						 setResult(RESULT_OK);
						 ToastUtil.showShort("支付成功！");
						 ChargeOrderActivity.this.finish();
					 }else{
						 setResult(RESULT_CANCELED);
						 ToastUtil.showShort(result.getStatusText());
					 }
				 }
				
				
				break;
			case RQF_LOGIN:
				 if(result!=null){
					 if("9000".equals(result.getStatus())){
						 setResult(RESULT_OK);
						 ToastUtil.showShort("支付成功！");
						 ChargeOrderActivity.this.finish();
					 }else{
						 setResult(RESULT_CANCELED);
						 ToastUtil.showShort(result.getStatusText());
					 }
				 }
				 break;
			}
		};
	};

	private void payByZFB(final String orderInfo) {
		// AliPay.pay returns only when the payment flow ends, so it runs off the main thread and
		// hands its result to mHandler as what = RQF_PAY for handling on the UI thread.
		new Thread() {
			public void run() {
				AliPay alipay = new AliPay(ChargeOrderActivity.this, mHandler);
				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}	
	
	@Override
    public void onResume() {
        super.onResume();

        // isPay is cleared in onCreate and set elsewhere; when it is true on return to this
        // screen, the order is treated as paid and the status screen is opened.
        if (GApp.instance().isPay) {
        	setResult(RESULT_OK);
			ToastUtil.showShort("下单成功！");
			ChargeStatusActivity.startActivity(ChargeOrderActivity.this);
			finish();
        }
    }
	
}
