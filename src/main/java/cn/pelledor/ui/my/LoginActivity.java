/*
 * Login screen. It prefills the username from the "last_name" preference and sends the username,
 * password and the "dev" preference with token 12. On success it stores the parsed user in GApp,
 * saves "last_name" and "utoken", returns RESULT_OK and finishes. Callers open it with
 * startLoginActivity and read the result. Registration is opened with request code 113, and an OK
 * result from it also finishes this screen with RESULT_OK.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.content.Context;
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
import cn.pelledor.util.ToastUtil;

public class  LoginActivity extends BaseActivity implements View.OnClickListener, UICallBack {

	EditText unameEt;
	EditText pwdEt;
	/**
	 * Username of the attempt in progress. It is saved as "last_name" only on success and reset to
	 * empty on failure or network error.
	 */
	String uname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.include_more)).setText("注册");
		findViewById(R.id.include_more).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("登录");
		findViewById(R.id.include_back).setOnClickListener(this);

		findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
		findViewById(R.id.tv_login).setOnClickListener(this);
		pwdEt = (EditText) findViewById(R.id.tv_pwd_input);
		unameEt = (EditText) findViewById(R.id.tv_uname_input);

		// An empty default means no name is stored, and the field is left blank.
		if(!"".equals(PrefManager.getPrefString("last_name","")))
			unameEt.setText(PrefManager.getPrefString("last_name",""));

	}

	private void login() {
		uname = unameEt.getText().toString();
		String upwd = pwdEt.getText().toString();
		if(uname == null || "".equals(uname)){
			ToastUtil.showCenter("用户名不能为空！");
			return;
		}
		if(upwd == null || "".equals(upwd)){
			ToastUtil.showCenter("密码不能为空！");
			return;
		}
		showProgressDialog("正在登陆...");
		// Sent as an empty string when "dev" was never stored.
		String dev = PrefManager.getPrefString("dev", "");
		GApp.instance().getWtHttpManager().login(this, uname, upwd, dev, 12);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			onBackPressed();break;
		case R.id.tv_login:
			login();break;
		case R.id.tv_forget_pwd:
			PasswordActivity.startActivity(this);break;
		case R.id.include_more:
			RegeditActivity.startActivity(this,113);break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		switch (token) {
		case 12:
			dismissDialog();
			// RESULT_OK is returned even when the parsed info is null; in that case no user or
			// preferences are stored.
			if(resultData!= null && resultData.isSuccess()){
				ToastUtil.showShort("登陆成功！");
				UserParser up = (UserParser)resultData.inflater();
				up.parser(resultData.getDataStr());
				EUserinfo info = up.info;
				if(info!= null){
					GApp.instance().setUserInfo(info);
					PrefManager.setPrefString("last_name",uname);
					PrefManager.setPrefString("utoken", info.token);
				}
				setResult(RESULT_OK);
				finish();

			}else{
				uname ="";
				if(resultData != null) ToastUtil.showShort(resultData.messageDes);

			}break;

		default:
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		uname ="";
		dismissDialog();
		ToastUtil.showShort("请检查网络");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used to open registration. A cancelled registration leaves this
		// screen open.
		if(requestCode == 113){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException. The result reaches the
	 * caller's onActivityResult with the given code.
	 */
	public static void startLoginActivity(Context context, int code) {
		Intent it = new Intent(context,LoginActivity.class);
		((Activity)context).startActivityForResult(it, code);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marks the result as cancelled so that callers waiting on the login can react.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
