/*
 * Lets a user set a payment password after proving they own the bound phone. On start it asks the
 * server whether a phone is bound (token 24) and shows one of three panels: the form, a prompt to
 * bind a phone, or a network error with a retry. The form needs the login password to request an
 * SMS code (token 25), then submits the login password, the code and the new payment password
 * (token 342), and returns RESULT_OK on success. The code button uses the same countdown as the
 * login-password screen: time is set on request, a Timer raises it each second, and updateHandler
 * shows Global.TIMEOUT minus time until it resets to 0.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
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
import cn.pelledor.network.http.packet.AccountParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 支付密码
 * 
 */
public class PayPasswordActivity extends BaseActivity implements View.OnClickListener, UICallBack {

	private TextView getCodeTv;
	
	private EditText pwdEt;
	private EditText codeEt;
	private EditText payPwdEt;
	private EditText repayPwdEt;
	
	View gotoView;
	View settingView;
	View networkView;
	
	/**
	 * Filled in from the bind-status reply; an empty value means no phone is bound, and getCode
	 * then refuses to request a code.
	 */
	String mobile = "";
	
	Timer timer;
	/**
	 * Zero allows a code request; a non-zero value is the elapsed count that locks the button.
	 */
	private int time = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwpd_pay);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		// The countdown must not outlive the screen.
		timer.cancel();
		super.onDestroy();
	}
	

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);

		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.include_title)).setText("设置支付密码");
		
		findViewById(R.id.bt_set_pay_pwd).setOnClickListener(this);
		
		getCodeTv = (TextView)findViewById(R.id.tv_get_code_bt);
		getCodeTv.setOnClickListener(this);
		
		findViewById(R.id.include_netword_text).setOnClickListener(this);
		
		findViewById(R.id.bt_goto_bind).setOnClickListener(this);
		
		pwdEt = (EditText)findViewById(R.id.et_ulogin_input);
		codeEt = (EditText)findViewById(R.id.et_code_input);
		payPwdEt = (EditText)findViewById(R.id.et_pay_pwd_input);
		repayPwdEt = (EditText)findViewById(R.id.et_pay_repwd_input);
		
		settingView = findViewById(R.id.layout_setting_pay);
		gotoView = findViewById(R.id.layout_goto_bind);
		
		// The bind check starts as the screen opens, and its reply in onSuccessful decides which
		// panel is shown.
		showProgressDialog("正在检测手机绑定状态...");
		GApp.instance().getWtHttpManager().checkMobile(this, 24);
		
		timer = new Timer();
	}

	private void getCode() {
		String oldPwd = pwdEt.getText().toString();
		if(oldPwd == null || "".equals(oldPwd)) {
			ToastUtil.showShort("请先填写登陆密码");
			return ;
		}
		
		// mobile is only set by the token-24 reply, so a tap that comes before that reply also
		// ends here.
		if(mobile == null || "".equals(mobile)) {
			ToastUtil.showShort("您还绑定手机呢！");
			return ;
		}
		
		showProgressDialog("正在请求验证码...");
		time = 1;
		// Only the login password is sent with this request; the reply comes back under token 25.
		GApp.instance().getWtHttpManager().getMobileCode4Pay(this, oldPwd, 25);
	}
	
	private void setPayPwd() {
		String pwd = pwdEt.getText().toString();
		String code = codeEt.getText().toString();
		String payPwd = payPwdEt.getText().toString();
		String repayPwd = repayPwdEt.getText().toString();
		
		// Validation stops at the first empty or mismatched field, so each tap shows one toast.
		if(pwd == null ||"".equals(pwd)) {
			ToastUtil.showShort("登录密码不能为空！");
		} else if(code == null || "".equals(code)) {
			ToastUtil.showShort("验证码不能为空！");
		} else if(payPwd == null || "".equals(payPwd)) {
			ToastUtil.showShort("支付密码不能为空！");
		} else if(repayPwd == null || "".equals(repayPwd)) {
			ToastUtil.showShort("确定密码不能为空！");
		} else if(!payPwd.equals(repayPwd)){
			ToastUtil.showShort("两次支付密码不一致！");
		} else {
			showProgressDialog("正在修改支付密码...");
			GApp.instance().getWtHttpManager().updatePayPwdByMobile(this, pwd, payPwd, code, 342);
		}
	}
	
	/**
	 * showGoTo, showSetting and showNetworkError each make exactly one of the three panels visible
	 * and hide the other two.
	 */
	private void showGoTo(){
		gotoView.setVisibility(View.VISIBLE);
		settingView.setVisibility(View.GONE);
		findViewById(R.id.include_network_layout).setVisibility(View.GONE);
	}
	
	private void showSetting(){
		gotoView.setVisibility(View.GONE);
		settingView.setVisibility(View.VISIBLE);
		findViewById(R.id.include_network_layout).setVisibility(View.GONE);
	}
	
	private void showNetworkError(){
		gotoView.setVisibility(View.GONE);
		settingView.setVisibility(View.GONE);
		findViewById(R.id.include_network_layout).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		
		switch(token) {
		case 24:
			if(resultData != null && resultData.isSuccess()) {
				
				// The result of inflater() is cast to AccountParser, so the token-24 reply must
				// produce that parser; its bindPhone value decides the panel.
				AccountParser p = (AccountParser)resultData.inflater();
				p.parser(resultData.getDataStr());
				mobile = p.bindPhone;
				
				if(mobile == null || "".equals(mobile)) {
					showGoTo();
				} else {
					showSetting();
				}
				
			} else {
				if(resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
				}
				
				// A failed check is treated as unbound, which sends the user to the bind panel.
				showGoTo();
				
				ToastUtil.showShort("请先去绑定手机号码才能设置支付密码！");
			}
			break;
		case 25:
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
				// A failure clears the lock, so a code can be requested again at once.
				time = 0;
				if(resultData != null) {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 342:
			dismissDialog();
			if(resultData != null && resultData.isSuccess()) {
				ToastUtil.showShort("设置成功！");
				// Callers that started this screen with a request code get RESULT_OK only on this
				// path.
				setResult(RESULT_OK);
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
		// Only a failed bind check brings up the network panel; when the code or submit requests
		// fail, the form stays and only the code button is reset.
		if(token == 24) {
			showNetworkError();
		}
		time = 0;
		timer.cancel();
		getCodeTv.setClickable(true);
		getCodeTv.setText("获取验证码");
		ToastUtil.showShort("请检查网络");
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.include_back:
			onBackPressed();
			break;
		case R.id.tv_get_code_bt:
			if(time == 0)
				getCode();
			else
				ToastUtil.showShort("请等待"+Global.TIMEOUT+"秒之后在操作");
			break;
		case R.id.bt_set_pay_pwd:
			setPayPwd();
			break;
		case R.id.bt_goto_bind:
			// Request code 12 is matched in onActivityResult to run the bind check again after
			// binding.
			BindActivity.startBindForResultActivity(this, 12);
			break;
		case R.id.include_netword_text:
			showProgressDialog("重新检测手机绑定状态...");
			// Retrying sends the same bind check under token 24, so its reply goes through the
			// same panel logic as at start.
			GApp.instance().getWtHttpManager().checkMobile(this, 24);
			break;
		}
	}
	
	private Handler updateHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			if(getCodeTv != null) {
				getCodeTv.setClickable(false);
				// Runs on the UI thread; since getCode leaves time at 1 and the first tick fires
				// at once, the label starts at Global.TIMEOUT minus 2.
				int yu = Global.TIMEOUT-time;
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
	
	/**
	 * A plain start that returns no result; the variant that takes an Activity and a request code
	 * is the one whose caller receives RESULT_OK.
	 */
	public static void startPayPwdActivity(Context c) {
		Intent it = new Intent(c, PayPasswordActivity.class);
		c.startActivity(it);
	}
	
	public static void startPayPwdActivity(Activity c, int code) {
		Intent it = new Intent(c, PayPasswordActivity.class);
		c.startActivityForResult(it, code);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the bind screen starts a new check; if the user cancels,
		// the current panel stays as it is.
		if(requestCode == 12 && resultCode == RESULT_OK) {
			showProgressDialog("正在检测手机绑定状态...");
			GApp.instance().getWtHttpManager().checkMobile(this, 24);
		}
	}
	
}
