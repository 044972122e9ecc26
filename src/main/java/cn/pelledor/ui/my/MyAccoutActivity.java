/*
 * Account balance screen. It fetches the balance with token 234 on every onResume, stores it in
 * money and shows it. Menu rows open the charge, payment-password, bank, and record screens.
 * Applying for cash first needs money above zero, then fetches bank info with token 905. A bank
 * leads to CashActionActivity with the balance; no bank brings up a dialog that offers the bank
 * setup screen. Code -2 on the balance request clears the session and opens login with request
 * code 33; a login that does not return OK closes this screen.
 */
package cn.pelledor.ui.my;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.BankInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.MyBankParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户
 *
 */
public class MyAccoutActivity extends BaseActivity implements View.OnClickListener, UICallBack {

	private static final int TOKEN_GET_MYBANK_CODE = 905;

	TextView moneyTv;

	Dialog setBankDialog = null;

	/**
	 * Last balance received from the server. It stays 0 until the first successful fetch, so
	 * applying for cash is refused until then.
	 */
	double money = 0.00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		initView();
	}

	private void httpGetAccountMoney() {
		showProgressDialog("正在获取账户余额...");
		// The token 234 is matched in onSuccessful.
		GApp.instance().getWtHttpManager().getAccountMoney(this, 234);
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("账户余额");
		findViewById(R.id.tv_account_charge).setOnClickListener(this);
		findViewById(R.id.tv_account_pwd).setOnClickListener(this);
		findViewById(R.id.tv_account_cash).setOnClickListener(this);

		findViewById(R.id.tv_apply_cash).setOnClickListener(this);
		findViewById(R.id.tv_my_bank).setOnClickListener(this);

		findViewById(R.id.tv_money_record).setOnClickListener(this);
		findViewById(R.id.tv_chrg_record).setOnClickListener(this);

		moneyTv = (TextView) findViewById(R.id.tv_account_money);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_account_charge:
				PayToAccountActivity.startActivity(this,35);break;
			case R.id.tv_account_pwd:
				PayPasswordActivity.startPayPwdActivity(this);break;
			case R.id.tv_my_bank:
				SetBankActivity.startSetBankActivity(this);break;

			case R.id.tv_chrg_record:
				PayRecordActivity.startPayRecordActivity(this);break;
			case R.id.tv_money_record:
				PaymentsActivity.startActivity(this);break;
			case R.id.tv_account_cash:
				CashRecordActivity.startActivity(this);break;

			case R.id.tv_apply_cash:
				// Checks the last fetched balance locally, without asking the server again.
				if(money>0)
					getMyBank();
				else
					ToastUtil.showShort("余额不足!");
				break;

			case R.id.include_back:
				finish();break;
			default:
				break;
		}
	}

	private void getMyBank(){
		// No progress dialog is shown for this request, but onSuccessful still calls
		// dismissDialog.
		GApp.instance().getWtHttpManager().getMyBankInfo(this,TOKEN_GET_MYBANK_CODE);
	}

	private void showSetBank(){
		setBankDialog = OptionDialog.showSingleDialog(this, "提示", "您未设置银行卡，是否要去设置？", "确定", "取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setBankDialog.dismiss();
				SetBankActivity.startSetBankActivity(MyAccoutActivity.this);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setBankDialog.dismiss();
			}
		});
	}

	public static void startActivity(Context context) {
		Intent it = new Intent(context,MyAccoutActivity.class);
		context.startActivity(it);
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		// Called for every token, including the bank query that never showed a dialog.
		dismissDialog();
		switch (token) {
			case 234:
				if(resultData!= null && resultData.isSuccess()){
					try {
						JSONObject json = new JSONObject(resultData.getDataStr());
						if(json!= null && !"".equals(json) && json.has("remain")){
							// optDouble reads "remain" as a number; a value that is not numeric
							// gives NaN. For example, remain 12.5 shows "12.5元".
							money = json.optDouble("remain");
							moneyTv.setText(money+"元");
						}
					} catch (JSONException e) {
						// A parse error leaves money and the shown text unchanged.
						e.printStackTrace();
					}
				}else{
					if(resultData != null){
						ToastUtil.showShort(resultData.messageDes);
						// Clears the stored user and cookie before login; the login result is
						// handled in onActivityResult under request code 33.
						if(resultData.code == -2){
							GApp.instance().setUserInfo(null);
							GApp.instance().cookie= null;
							LoginActivity.startLoginActivity(this, 33);
						}
					}
				}break;
			case TOKEN_GET_MYBANK_CODE:
				if(resultData != null){
					if(resultData.isSuccess()){
						MyBankParser p = (MyBankParser)resultData.inflater();
						p.parser(resultData.getDataStr());
						BankInfo bankInfo = p.bank;
						// A null bank from the parser means no bank card is set.
						if(bankInfo!= null) {
							CashActionActivity.startCashActionActivity(this,money);
						}else {
							showSetBank();
						}
					}else{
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
		dismissDialog();
		ToastUtil.showShort("请检查网络");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 35 is the request code of the charge screen; a successful charge fetches the balance
		// again.
		if(requestCode == 35){
			if(resultCode == RESULT_OK){
				httpGetAccountMoney();
			}
		}else if(requestCode == 33){
			if(resultCode == RESULT_OK){
				httpGetAccountMoney();
			}else{
				ToastUtil.showShort("您没有权限访问");
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the balance each time the screen resumes. Returning from any child screen
		// therefore refreshes it, whether or not onActivityResult also fetches.
		httpGetAccountMoney();
	}


}
