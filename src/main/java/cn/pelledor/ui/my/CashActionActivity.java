/*
 * Shows the withdrawal request form. It first loads the user's bank card (TOKEN_GET_MYBANK_CODE)
 * and keeps the form hidden until the card details arrive. If the server reports no card, it
 * offers to open SetBankActivity or to leave. Submitting checks the fields and the loaded card,
 * then sends applyCash with TOKEN_APPLY; success returns RESULT_OK and closes the screen. A
 * network failure while loading the card offers a retry through getMyBank.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.BankInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.MyBankParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.indexlistview.ClearEditText;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

public class CashActionActivity extends BaseActivity implements UICallBack,View.OnClickListener {
	
	TextView bankAccountTv,bankNameTv,unameTv;
	/**
	 * Request tokens that tell onSuccessful and onNetError which reply has arrived.
	 */
	private static final int TOKEN_APPLY = 561;
	private static final int TOKEN_GET_MYBANK_CODE = 837;
	/**
	 * The amount passed in the Intent, used only for the tv_amount label.
	 */
	double money = 0;
	EditText moneyEt,pwdEt;
	View rootView;
	/**
	 * Kept in a field so that the dialog's button listeners can dismiss it.
	 */
	Dialog ddDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_action);
		initView();
		getMyBank();
	}
	
	/**
	 * Stays null until a successful card reply arrives; apply refuses to submit while it is null.
	 */
	BankInfo bank = null;
	private void initView() {
		rootView = findViewById(R.id.view_cash);
		rootView.setVisibility(View.INVISIBLE);
		money = getIntent().getDoubleExtra("money", 0);
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("申请提现");
		moneyEt = (ClearEditText) findViewById(R.id.et_pay_money);
		pwdEt = (ClearEditText) findViewById(R.id.et_pay_pwd);
		((TextView) findViewById(R.id.tv_amount)).setText(money+"元");
		findViewById(R.id.tv_apply).setOnClickListener(this);
		bankAccountTv = (TextView) findViewById(R.id.tv_card);
		bankNameTv = (TextView) findViewById(R.id.tv_bank);
		unameTv = (TextView) findViewById(R.id.tv_rname);
	}
	
	private void getMyBank() {
		showProgressDialog("请稍后...");
		GApp.instance().getWtHttpManager().getMyBankInfo(this, TOKEN_GET_MYBANK_CODE);
	}

	public static void startCashActionActivity(Context c,double money) {
		Intent it = new Intent(c, CashActionActivity.class);
		it.putExtra("money", money);
		c.startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_apply:
			String amountText = moneyEt.getText().toString();
			String pwd = pwdEt.getText().toString();
			if(amountText == null || "".equals(amountText)){
				ToastUtil.showShort("提现金额不能为空！");
				return;
			}
			if(pwd == null || "".equals(pwd)){
				ToastUtil.showShort("支付密码不能为空！");
				return;
			}
			double amount;
			try {
				// Text that is not a number gets the same "greater than 0" message; negative
				// numbers parse here and are rejected in apply.
				amount = Double.valueOf(amountText);
			} catch (NumberFormatException e) {
				ToastUtil.showShort("提现金额要大于0元！");
				return;
			}
			apply(amount, pwd);
			break;
		case R.id.include_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The money parameter hides the field of the same name, so the check below tests the typed
	 * amount, not the Intent amount.
	 */
	private void apply(double money,String pwd) {
		if(bank == null){
			ToastUtil.showShort("请检查是否绑定银行卡？");
			return;
		}
		if(money <= 0){
			ToastUtil.showShort("提现金额要大于0元！");
			return;
		}
		showProgressDialog("正在申请中...");
		GApp.instance().getWtHttpManager().applyCash(this, bank,money,pwd,TOKEN_APPLY);
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData result, int taskId, int token) {
		// The progress dialog is dismissed for every token before the reply is handled.
		dismissDialog();
		switch (token) {
		case TOKEN_APPLY:
			if (result != null ) {
			    	if(result.isSuccess()){
			    	    ToastUtil.showShort("提现成功！");
				    setResult(Activity.RESULT_OK);
				    finish();
			    	}else{
			    	  ToastUtil.showShort(result.messageDes);
			    	}
				return;
			}
			// A null reply to the withdrawal request leaves the screen open with no message.
			break;
		case TOKEN_GET_MYBANK_CODE:
			if (result != null ) {
				if(result.isSuccess()){
					MyBankParser p = (MyBankParser) result.inflater();
					p.parser(result.getDataStr());
					BankInfo bankInfo = p.bank;
					if(bankInfo != null){
						bank = bankInfo;
						if(rootView != null){
							bankAccountTv.setText(bank.account);
							bankNameTv.setText(bank.bankName);
							unameTv.setText(bank.uname);
							rootView.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// Any unsuccessful card reply is treated as the user having no bound bank
					// card.
					ddDialog = OptionDialog.showSingleDialog(CashActionActivity.this, "提示", "您尚未绑定银行卡，是否要绑定银行卡？", "确定","取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ddDialog.dismiss();
							SetBankActivity.startSetBankActivity(CashActionActivity.this);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ddDialog.dismiss();
							finish();
						}
					}, false);
				}
				return;
			}
			// A null card reply closes the screen, because the form cannot be used without a card.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("网络故障，请检查网络！");
		// Only a failed card load offers a retry; a failed withdrawal request shows just the
		// toast.
		if(token == TOKEN_GET_MYBANK_CODE){
			showConnect();
		}
	}
	
	private void showConnect(){
		ddDialog = OptionDialog.showSingleDialog(CashActionActivity.this, "网络提示", "网络故障，是否要重新连接？", "确定","取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ddDialog.dismiss();
				getMyBank();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ddDialog.dismiss();
				finish();
			}
		}, false);
	}
	
}
