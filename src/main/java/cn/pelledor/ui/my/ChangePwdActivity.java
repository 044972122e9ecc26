/*
 * Changes the login password from a form with three fields: old password, new password and
 * confirmation. updatePwd checks the fields in order, stops at the first failure with a toast, and
 * sends only the old and new passwords with token 256. On success the screen toasts and closes. On
 * failure it shows the server message, and code -2 opens login with request code 11.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.ToastUtil;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener, UICallBack {

	EditText oldPwdEt;
	EditText pwdEt;
	EditText repwdEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		initView();
	}
	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		TextView titleTv = ((TextView) findViewById(R.id.include_title));
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText("修改登录密码");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		oldPwdEt = (EditText) findViewById(R.id.et_old_input);
		pwdEt = (EditText) findViewById(R.id.et_pwd_input);
		repwdEt = (EditText) findViewById(R.id.et_repwd_input);
		findViewById(R.id.bt_change).setOnClickListener(this);

	}

	public static void startChangePwd(Activity activity) {
		Intent it = new Intent(activity,ChangePwdActivity.class);
		activity.startActivity(it);
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		switch (token) {
		// Matches the token sent by updatePwd; responses with any other token are ignored.
		case 256:
			dismissDialog();
			if(resultData!= null && resultData.isSuccess()){
				ToastUtil.showShort("修改登录密码成功");
				finish();
			}else{
				if(resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
					// The screen stays open under the login screen, so the user can retry after
					// logging in.
					if(resultData.code==-2)
						LoginActivity.startLoginActivity(this, 11);
				}

			}break;

		default:
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		// The typed fields are kept so the user can resubmit.
		dismissDialog();
		ToastUtil.showShort("请检查网络");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			finish();break;
		case R.id.bt_change:
			updatePwd();break;
		default:
			break;
		}
	}
	private void updatePwd() {
		String oldSt = oldPwdEt.getText().toString();
		String pwdSt = pwdEt.getText().toString();
		String repwdSt = repwdEt.getText().toString();
		// getText().toString() does not return null, so the empty-string test is the check that
		// matters. The confirmation is only compared with the new password and is never sent.
		if(oldSt== null || "".equals(oldSt)){
			ToastUtil.showShort("旧密码不能为空！");
			return;
		}
		if(pwdSt== null || "".equals(pwdSt)){
			ToastUtil.showShort("密码不能为空！");
			return;
		}
		if(repwdSt== null || "".equals(repwdSt)){
			ToastUtil.showShort("确认密码不能为空！");
			return;
		}
		if(!pwdSt.equals(repwdSt)){
			ToastUtil.showShort("两次密码不一致！");
			return;
		}
		// Dismissed in the 256 branch of onSuccessful or in onNetError.
		showProgressDialog("正在更新...");
		GApp.instance().getWtHttpManager().updatePwd(this, oldSt, pwdSt, 256);
	}
}
