/*
 * Lets a user reset their login password with a username and phone number. The code button asks
 * for an SMS code, and the submit button sends the new password together with that code. Both
 * requests go through the shared HTTP manager with this activity as the callback, and onSuccessful
 * tells the replies apart by the token sent with each request: 23 for the code and 251 for the
 * update. The field time is both a lock and a countdown. getCode sets it to a non-zero value, a
 * Timer raises it once a second, and updateHandler shows the seconds left until it reaches
 * Global.TIMEOUT and goes back to 0.
 */
package cn.pelledor.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordActivity extends BaseActivity implements View.OnClickListener, UICallBack {

	private TextView getCodeTv;
	
	EditText unameEt;
	EditText phoneEt;
	EditText pwdEt;
	EditText repwdEt;
	EditText codeEt;
	
	Timer timer;
	/**
	 * Zero means a code may be requested; any other value is the seconds counted since the
	 * request, and it stops onClick from calling getCode again.
	 */
	private int time = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwpd);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		// The countdown must not outlive the screen.
		timer.cancel();
		super.onDestroy();
	}
	
	public static void startActivity(Context c) {
		Intent it = new Intent(c, PasswordActivity.class);
		c. startActivity(it);
	}
	
	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.include_title);
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText("找回密码");

		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		
		getCodeTv = (TextView)findViewById(R.id.tv_get_code_bt);
		getCodeTv.setOnClickListener(this);
		
		unameEt = (EditText)findViewById(R.id.et_uname_input);
		phoneEt = (EditText)findViewById(R.id.et_tel_input);
		pwdEt = (EditText)findViewById(R.id.et_pwd_input);
		repwdEt = (EditText)findViewById(R.id.et_repwd_input);
		codeEt = (EditText)findViewById(R.id.et_code_input);
		
		findViewById(R.id.bt_forget).setOnClickListener(this);
		
		// Created here so that onDestroy and onNetError can cancel it even when no code was ever
		// requested.
		timer = new Timer();
	}
	
	private void getCode() {
		String phoneSt = phoneEt.getText().toString();
		String unameSt = unameEt.getText().toString();

		if(unameSt == null || "".equals(unameSt)) {
			ToastUtil.showShort("用户名不能为空！");
		} else if(phoneSt == null || "".equals(phoneSt) || phoneSt.length() != 11){
			ToastUtil.showShort("电话号码不能为空或无效号码！");
			return ;
		} else {
			if(phoneSt == null || "".equals(phoneSt)) {
				return ;
			}
			
			showProgressDialog("正在请求验证码...");
			// Marking the request as pending before the reply comes back stops a second tap from
			// sending a duplicate request.
			time = 1;
			GApp.instance().getWtHttpManager().getMobileCode4Update(this, unameSt, phoneSt, 23);
		}
	}
	
	private void updatePwd() {
		String phoneSt = phoneEt.getText().toString();
		String unameSt = unameEt.getText().toString();		
		String codeSt = codeEt.getText().toString();
		String pwdSt = pwdEt.getText().toString();
		String repwdSt = repwdEt.getText().toString();
		
		// Checks run in order and stop at the first failure, so only one toast shows; the phone
		// number must be exactly 11 characters.
		if(phoneSt == null || "".equals(phoneSt) || phoneSt.length() != 11){
			ToastUtil.showShort("电话号码不能为空或无效号码！");
		} else if(unameSt == null || "".equals(unameSt)){
			ToastUtil.showShort("用户名不能为空！");
		} else if(codeSt == null || "".equals(codeSt)){
			ToastUtil.showShort("校验码不能为空！");
		} else if(pwdSt == null || "".equals(pwdSt)){
			ToastUtil.showShort("密码不能为空！");
		} else if(repwdSt == null || "".equals(repwdSt)) {
			ToastUtil.showShort("确认密码不能为空！");
		} else if(!pwdSt.equals(repwdSt)) {
			ToastUtil.showShort("两次密码不一致！");
		} else {
			if(phoneSt == null || "".equals(phoneSt)) {
				return ;
			}
			
			showProgressDialog("正在更新...");
			// The reply comes back in onSuccessful under token 251, which closes the screen on
			// success.
			GApp.instance().getWtHttpManager().updatePwdByMobile(this, unameSt, phoneSt, pwdSt, codeSt, 251);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.tv_get_code_bt:
			if(time == 0)
				getCode();
			else
				ToastUtil.showShort("请等待"+Global.TIMEOUT+"秒之后在操作");
			
			break;
		case R.id.bt_forget:
			updatePwd();
			break;
		case R.id.include_back:
			finish();
			break;
		}
	}
	
	@Override
	public void onCancel(int token) {
	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * activity, so handleMessage runs on the UI thread even though the timer thread sends the
	 * messages.
	 */
	private Handler updateHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			if(getCodeTv != null) {
				getCodeTv.setClickable(false);
				// Example: getCode leaves time at 1 and the first tick fires at once, making it 2,
				// so the label reads Global.TIMEOUT minus 2 and drops by one each second.
				int yu = Global.TIMEOUT-time;
				// Once the count reaches Global.TIMEOUT, the button unlocks and time returns to 0,
				// so the next tap passes the check in onClick.
				if(yu > 0) {
					getCodeTv.setText("剩余"+yu+"秒");
				} else {
					timer.cancel();
					time = 0;
					getCodeTv.setClickable(true);
					getCodeTv.setText("获取验证码");
				}
			}
		};
	};
	
	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		
		switch(token) {
		case 23:
			dismissDialog();
			if(resultData != null && resultData.isSuccess()) {
				ToastUtil.showShort("已发送校验码，请注意查收短信！");
				// a cancelled Timer cannot be scheduled again
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						time ++;
						updateHandler.sendEmptyMessage(1);
					}
				}, 0, 1000);
			} else {
				// A failed request clears the lock at once, so the user can try again without
				// waiting.
				time = 0;
				if(resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 251:
			dismissDialog();
			if(resultData != null && resultData.isSuccess()) {

				ToastUtil.showShort("更新成功");
				finish();
				
			} else if(resultData != null) {
				ToastUtil.showShort(resultData.messageDes);
			}
			break;
		}
	}
	
	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		// Any network failure, for either token, cancels the countdown and turns the code button
		// back on.
		time = 0;
		timer.cancel();
		getCodeTv.setClickable(true);
		getCodeTv.setText("获取验证码");
		ToastUtil.showShort("请检查网络");
	}
	
}
