/*
 * Runs the phone-binding screen: on start it asks the server (token 24) whether the account has a
 * bound phone, then shows either the bound number or the empty binding form. The form sends a code
 * request (token 25) and a bind request (token 26). All three responses come back through
 * onSuccessful, which dispatches on the token. A successful code request starts a Timer whose
 * ticks go through updateHandler to run the resend countdown on the getCodeTv button. The shared
 * fields phone, times and isReset tie the view methods, the countdown and back navigation
 * together.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BindActivity extends BaseActivity implements UICallBack,View.OnClickListener {
	private View unbindView;
	private EditText phoneEt,codeEt,pwdEt;
	private TextView titleTv;
	TextView getCodeTv;
	Timer timer;
	/**
	 * phone holds the loaded bound number and is overwritten by sendBind with the typed number;
	 * newphone is a pending number and time its remaining hours as text, with an empty string
	 * meaning none.
	 */
	private String phone="",newphone="",time="";
	/**
	 * Zero means a code may be requested; getCode sets it to 1, the Timer then adds one per
	 * second, and the handler compares it with Global.TIMEOUT.
	 */
	private int times = 0 ;
	/**
	 * True only while the re-bind form from resetBindPhone is shown; onBackPressed uses it to
	 * reload the status instead of closing.
	 */
	private boolean isReset = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		initView();
		showProgressDialog("正在验证是否有绑定手机...");
		// Token 24 sends the reply to the bind-status branch of onSuccessful; onBackPressed reuses
		// the same request.
		GApp.instance().getWtHttpManager().checkMobile(this,24);
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("手机绑定");

		titleTv = ((TextView) findViewById(R.id.tv_bind_mobile_text));
		findViewById(R.id.bt_bind).setOnClickListener(this);
		getCodeTv = (TextView) findViewById(R.id.bt_getcode);
		getCodeTv.setOnClickListener(this);
		phoneEt = ((EditText) findViewById(R.id.et_mobile_input));
		codeEt = (EditText) findViewById(R.id.et_code_input);
		pwdEt = (EditText) findViewById(R.id.et_login_input);
		unbindView = findViewById(R.id.layout_unbind);
		findViewById(R.id.bt_unbind).setOnClickListener(this);
		timer = new Timer();
	}
	
	private void getCode() {
		String tel = phoneEt.getText().toString();
		String pwd = pwdEt.getText().toString();
		if (pwd == null || "".equals(pwd)) {
			ToastUtil.showShort("登陆密码不能为空");
			return;
		}
		
		if (tel == null || "".equals(tel)) {
			ToastUtil.showShort("号码不能为空或号码不合法");
			return;
		}
		showProgressDialog("正在请求验证码...");
		// Set before the reply arrives so that further taps on getCodeTv are refused while the
		// request is in flight; case 25 failure and onNetError put it back to 0.
		times = 1;
		GApp.instance().getWtHttpManager().getMobileCode4Bind(this, tel,pwd, 25);
	}
	
	private void sendBind() {
		phone = phoneEt.getText().toString();
		String code = codeEt.getText().toString();
		String  pwd= pwdEt.getText().toString();
		// Only binding requires exactly 11 characters; getCode accepts any non-empty number. The
		// typed value is stored in the phone field before this check runs.
		if (phone == null || "".equals(phone) || phone.length() != 11) {
			ToastUtil.showShort("号码不能为空或号码不合法");
			return;
		}
		
		if (code == null || "".equals(code)) {
			ToastUtil.showShort("验证码不能为空");
			return;
		}
		
		if (pwd == null || "".equals(pwd)) {
			ToastUtil.showShort("登陆密码不能为空");
			return;
		}
		showProgressDialog("正在提交...");
		GApp.instance().getWtHttpManager().AddMobileBind(this, phone,pwd, code, 26);
	}
	
	private void showBindView(){
		((TextView) findViewById(R.id.include_title)).setText("账户安全");
		unbindView.setVisibility(View.GONE);
		findViewById(R.id.bt_unbind).setVisibility(View.VISIBLE);
		// Case 24 leaves time empty whenever newphone is empty, so either condition selects the
		// single-line text.
		if(newphone == null  || "".equals(newphone) || "".equals(time)){
			titleTv.setText("您的账户绑定手机号码：" + getMobile(phone));
		}else{
			titleTv.setText("您的账户绑定手机号码：" + getMobile(phone)+"\r\n"+" 您有一个新手机号:"+ newphone+"，"+time+"小时后生效");
		}
		titleTv.setVisibility(View.VISIBLE);
		findViewById(R.id.tv_reset_bind_text).setVisibility(View.GONE);
		isReset = false;
	}
	
	private void showUnBindView(){
		((TextView) findViewById(R.id.include_title)).setText("账户安全");
		unbindView.setVisibility(View.VISIBLE);
		findViewById(R.id.bt_unbind).setVisibility(View.GONE);
		titleTv.setText("您的账户未绑定手机");
		titleTv.setVisibility(View.VISIBLE);
		findViewById(R.id.tv_reset_bind_text).setVisibility(View.GONE);
		isReset = false;
	}
	
	/**
	 * Reuses the binding form of the unbound state, adding a line with the currently bound number
	 * masked by getMobile.
	 */
	private void resetBindPhone(){
		((TextView) findViewById(R.id.include_title)).setText("重新绑定手机号");
		findViewById(R.id.tv_reset_bind_text).setVisibility(View.VISIBLE);
		if(phone != null){
			((TextView) findViewById(R.id.tv_reset_bind_text)).setText("您的账户绑定手机号："+ getMobile(phone));
		}
		unbindView.setVisibility(View.VISIBLE);
		findViewById(R.id.bt_unbind).setVisibility(View.GONE);
		titleTv.setVisibility(View.GONE);
		isReset = true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_bind:
			sendBind();
			break;
		case R.id.bt_getcode:
			if(times == 0){
				getCode();
			}else{
				ToastUtil.showShort("请等待"+Global.TIMEOUT+"秒之后在操作");
			}
			break;
		case R.id.bt_unbind:
			resetBindPhone();
			break;
		case R.id.include_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * Created as a field initializer on the activity's thread, so messages sent from the Timer
	 * thread are handled on that thread, where the views may be changed.
	 */
	private Handler updateHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(getCodeTv != null){
				getCodeTv.setClickable(false);
				// With a TIMEOUT of 60, the first tick raises times from 1 to 2 and shows 58; when
				// times reaches 60 the timer is cancelled and the button is reset.
				int yu = Global.TIMEOUT- times;
				if(yu>0){
					getCodeTv.setText("剩余"+yu+"秒");
				}else{
					timer.cancel();
					times = 0;
					getCodeTv.setClickable(true);
					getCodeTv.setText("获取验证码");
				}
			}
		};
		
	};
	
	@Override
	public void onSuccessful(ResultData result, int taskId, int token) {
		// The token passed with each request picks the branch: 24 is the bind status, 25 the code
		// request and 26 the bind request.
		switch (token) {
		case 25:
			dismissDialog();
			if (result != null && result.isSuccess()) {
				ToastUtil.showShort("已发送校验码，请注意查收短信！");
				// 已取消的计时器不能再调度，换一个新的
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						times ++;
						updateHandler.sendEmptyMessage(1);
					}
				}, 0,1000);
				return;
			}
			// A failed code request clears the counter so the button accepts taps again at once.
			times = 0;
			if(result != null){
				ToastUtil.showShort(result.messageDes);
			}
			
			break;
		case 26:
			dismissDialog();
			if (result != null && result.isSuccess()) {
				// Only a caller that used startBindForResultActivity receives this result code.
				setResult(Activity.RESULT_OK);
				ToastUtil.showShort("绑定成功！");
				phoneEt.setText("");
				codeEt.setText("");
				pwdEt.setText("");
				showBindView();
				finish();
				return;
			}
			setResult(Activity.RESULT_CANCELED);
			if(result != null){
				ToastUtil.showShort(result.messageDes);
			}
			break;
		case 24:
			dismissDialog();
			if (result != null && result.isSuccess()) {
				// inflater() supplies the parser object for this reply, which is then filled from
				// the data string.
				AccountParser p = (AccountParser) result.inflater();
				p.parser(result.getDataStr());
				phone = p.bindPhone;
				newphone = p.newPhone;
				time = "";
				if(newphone != null && !"".equals(newphone)){
					time = hoursUntil(p.time)+"";
				}
				if(phone == null || "".equals(phone)){
					showUnBindView();
				}else{
					showBindView();
				}
			}else{
				// A null or unsuccessful status reply is shown as an account with no bound phone.
				showUnBindView();
			}
		// Case 24 has no break and continues into default, which only breaks.
		default:
			break;
		}
	};

	@Override
	public void onCancel(int token) {}
	
	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("请检查网络");
		times = 0;
		// Runs for every token, so a network error also stops a countdown that is already running.
		timer.cancel();
		getCodeTv.setClickable(true);
		getCodeTv.setText("获取验证码");
	}
	
	/**
	 * Returns the whole hours from now until date, which uses the format yyyy-MM-dd'T'HH:mm:ss.
	 * It returns 0 if date cannot be parsed. A time 5.9 hours ahead gives 5.
	 */
	private int hoursUntil(String date){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		int hours = 0;
		try {
			Date d = sf.parse(date);
			// A date in the past makes diff negative, giving zero or negative hours.
			long diff = (d.getTime() - new Date(System.currentTimeMillis()).getTime());
			hours = (int) diff/1000/60/60;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return hours;
	}
	
	public static void startBindActivity(Context c) {
		Intent it = new Intent(c, BindActivity.class);
		c.startActivity(it);
	}

	/**
	 * Unlike startBindActivity, this lets the caller receive RESULT_OK after a successful bind or
	 * RESULT_CANCELED after a failed one.
	 */
	public static void startBindForResultActivity(Activity c,int code) {
		Intent it = new Intent(c, BindActivity.class);
		c.startActivityForResult(it,code);
	}
	
	/**
	 * 获取中间打码的手机号
	 */
	private String getMobile(String s) {
		// Only 11-character numbers are masked: "12345678901" becomes "123*****901"; anything else
		// gives an empty string.
		if (s!= null && !"".equals(s) && s.length() == 11) {
			return s.substring(0, 3) + "*****" + s.substring(8, 11);
		}
		return "";
	}

	@Override
	public void onBackPressed() {
		// Pressing back while the re-bind form is shown reloads the bind status, and the case 24
		// reply then restores the status view and clears isReset.
		if(isReset == false){
			finish();
		}else{
			GApp.instance().getWtHttpManager().checkMobile(this,24);
		}
	}
}
