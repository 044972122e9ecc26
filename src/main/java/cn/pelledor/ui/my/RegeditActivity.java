/*
 * Registers a new account from the form fields and then offers to bind a phone. sendUserInfo
 * checks the fields locally and sends the request with token 14, and onSuccessful handles the
 * reply. On success it stores the user info and the token, then shows a dialog that either opens
 * BindActivity or finishes at once. The caller learns the outcome through the activity result:
 * RESULT_OK once registration is done, whether the user binds a phone or declines. The back and
 * login controls return RESULT_CANCELED.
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
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.UserParser;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

public class RegeditActivity extends BaseActivity implements View.OnClickListener,
		UICallBack {
	EditText unameEt, pwdEt, repwdEt, nickEt, mobEt, codeEt;
	TextView getCodeTv;
	/**
	 * Request code for BindActivity, matched in onActivityResult.
	 */
	private static int GOTO_BIND = 22;
	/**
	 * Kept so the dialog can be closed when the bind screen reports success.
	 */
	Dialog bindDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regedit);
		initView();
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("\u4f1a\u5458\u6ce8\u518c");
		((TextView) findViewById(R.id.include_more)).setText("\u767b\u5f55");
		findViewById(R.id.include_more).setOnClickListener(this);

		findViewById(R.id.bt_regedit).setOnClickListener(this);

		unameEt = (EditText) findViewById(R.id.et_uname_input);
		pwdEt = (EditText) findViewById(R.id.et_pwd_input);
		repwdEt = (EditText) findViewById(R.id.et_repwd_input);
		nickEt = (EditText) findViewById(R.id.et_nick_input);
	}

	/**
	 * The checks run in order: nickname present, then password, repeated password and username
	 * each at least 6 characters, then both passwords equal. The first check that fails shows its
	 * toast and stops, so "abc123" and "abc124" pass every length check but are rejected as
	 * different.
	 */
	private void sendUserInfo() {
		String nick = nickEt.getText().toString();
		String pwd = pwdEt.getText().toString();
		String repwd = repwdEt.getText().toString();
		String uname = unameEt.getText().toString();
		if (nick != null && !"".equals(nick)) {
			if (pwd != null && !"".equals(pwd) && pwd.length()>=6) {
				if (repwd != null && !"".equals(repwd) && repwd.length()>=6) {
					if (uname != null && !"".equals(uname) && uname.length()>=6) {
						if (pwd.equals(repwd)) {
							showProgressDialog("\u6b63\u5728\u6ce8\u518c\u8d26\u6237...");
							// Device value read from preferences under "dev", defaulting to empty,
							// and sent with the request.
							String dev =PrefManager.getPrefString("dev", "");
							// Token 14 is the one onSuccessful checks for.
							GApp.instance().getWtHttpManager().regedit(this, uname, pwd, nick,dev, 14);
						} else {
							ToastUtil.showShort("\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4\uff01");
						}
					} else {
						ToastUtil.showShort("\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\u6216\u957f\u5ea6\u4e0d\u80fd\u5c11\u4e8e6\u4f4d\uff01");
					}
				} else {
					ToastUtil.showShort("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u6216\u957f\u5ea6\u4e0d\u80fd\u5c11\u4e8e6\u4f4d\uff01");
				}
			} else {
				ToastUtil.showShort("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u6216\u957f\u5ea6\u4e0d\u80fd\u5c11\u4e8e6\u4f4d\uff01");
			}
		} else {
			ToastUtil.showShort("\u8bf7\u586b\u5199\u6635\u79f0\uff01");
		}

	}

	/**
	 * The context is cast to Activity, so it must be one for startActivityForResult to report back
	 * to it.
	 */
	public static void startActivity(Context c,int code) {
		Intent it = new Intent(c, RegeditActivity.class);
		((Activity)c).startActivityForResult(it,code);
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		// Closes the progress dialog from sendUserInfo whatever the reply is.
		dismissDialog();
		if (token == 14) {
			if (resultData != null && resultData.isSuccess()) {
				ToastUtil.showShort("\u6ce8\u518c\u6210\u529f\uff01");
				UserParser up = (UserParser) resultData.inflater();
				// Parsing the data string fills up.info, which is read on the next line.
				up.parser(resultData.getDataStr());
				EUserinfo info = up.info;
				if (null != info) {
					GApp.instance().setUserInfo(info);
					// The token is saved under "utoken" so it outlasts this screen.
					PrefManager.setPrefString("utoken", info.token);
				}
				bindDialog=OptionDialog.showSingleDialog(this, "\u7ed1\u5b9a\u63d0\u793a",
						"\u662f\u5426\u8981\u7ed1\u5b9a\u624b\u673a\uff1f", "\u786e\u5b9a", "\u53d6\u6d88",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							
							// The bind screen's result comes back to onActivityResult under
							// GOTO_BIND.
							BindActivity.startBindForResultActivity(RegeditActivity.this, GOTO_BIND);	
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining to bind still returns RESULT_OK, since the account
								// itself was registered.
								setResult(RESULT_OK);
								finish();
							}
						}, true);
			}else{
				if (resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
			}
		}
		
	}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01");
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.include_back:
			// The back control and the login link both report RESULT_CANCELED to the caller.
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;

		case R.id.bt_regedit:
			sendUserInfo();
			break;
		case R.id.include_more:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful bind is acted on; any other result leaves this screen open.
		if (requestCode==GOTO_BIND&&resultCode==RESULT_OK) {
			if (bindDialog!=null) {
				bindDialog.dismiss();
			}
			setResult(RESULT_OK);
			finish();
		}
	}

}
