/*
 * Loads a charging pile's details, polls the pile's status every three seconds, lets the user
 * choose how much to charge by money, energy or time, and passes the order to ChargeOrderActivity.
 * init sends the detail request (token 123), and its reply goes to onSuccessful, which calls
 * initData to store mInfo and start the Timer. The Timer's status polls (token 133) update the
 * shared status field and statusTv, and the submit button only proceeds when status is 3. Energy
 * and time choices are priced by the server: preset taps send a silent preview (token 124), while
 * typed values send a calculation (token 12) whose reply calls commit. onPause stops the polling
 * and onResume restarts it once pile details have arrived; request codes 16 and 42 bring back the
 * order and login results.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ChargeItemDetailParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述:立即充电
 * 功能:1.立即获取充电信息检测状态
 *     2.选择各种方式进行支付并进行充电操作
 */
public class ChargeActionActivity extends BaseActivity implements View.OnClickListener,UICallBack{
	
	//要充电桩的编号key
	public static String CODE_CHARGE="charge_id";
	/**
	 * Intent key for the serialized StationInfo, filled only by the first startActivity overload
	 * and read by init.
	 */
	public static String CODE_CHARGE_INFO="charge_info";
	
	//以下使用的intent中的key
	private static String TITLE="title";
	//---------------------------------------------------------------------------//
	//充电桩的编号【也就是站的编号】
	private String chargeId="";
	//标题
	private String titleStr="";
	//充电站的信息
	StationInfo sInfo=null;
	
	//drawable右边
	Drawable rightDrawable=null;
	//drawable左边
	Drawable leftDrawable=null;
	
	//-----------------------------中间数据-----------------------------------------//
	
	LinearLayout moneysView;//金额选择布局
	/**
	 * These panels and moneysView are shown one at a time by the mode tabs in onClick.
	 */
	LinearLayout timeView;
	LinearLayout powerView;
	View moneyView;
	View moreView;
	
	TextView  staNameTv;//站名
	TextView  staCountTv;//总桩数
	TextView  staFreeTv;//可用
	TextView  staAddrTv;//地址
	
	TextView disTv;//优惠
	TextView priceTv;//单价
	ImageView logoIv;//站的logo
	/**
	 * Remembers the selected view in each mode's group so updateView can deselect the previous
	 * one; the group's edit box counts as a member.
	 */
	View currentPower,currentTime,currentMoney;
	
	EditText timeEt;
	EditText powerEt;
	EditText moneyEt;
	
	
	
	ImageView panIv;//充电桩的图像
	TextView selectTv;//商选中的充电桩
	TextView moneyTv;//用户的余额
	TextView commitBt;//下单提交
	TextView statusTv;//状态
	
	
	/**
	 * Set to true in initData once pile details have arrived and reset in onDestroy; onResume
	 * restarts polling only when it is true, so no status polls run before mInfo exists.
	 */
	private boolean startHttp=false;
	//全局的选中
	View mCurrClickView=null;
	//充值余额
	private double money=0;
	//当前充电桩的状态，默认为0
	int status=0;
	
	/**
	 * Starts in money mode, matching the money tab that init marks as selected.
	 */
	int selectType=ChargeOrderActivity.TYPE_PAY_BY_MONEY;
	/**选中的值***/
	int selectMoneyValue=0,selectPowerValue=0,selectTimeValue=0;
	/**
	 * Price in yuan for each mode, which commit sends as money. For money it equals the chosen
	 * amount; for energy and time only server replies to token 12 or 124 fill it.
	 */
	double selectMoney=0.0,selectPower=0.0,selectTime=0.0;
	
	/**
	 * Copied in commit from the current mode's integer quantity and sent to ChargeOrderActivity
	 * together with the price.
	 */
	int selectValue=0;//最终选中的值
	//各模式最近一次试算请求的id，只有它的回复才写入该模式的金额
	int powerTask=0,timeTask=0;
	
	Dialog ddDialog=null;
	//计时器
	Timer timer =null;
	//连续返回状态2的次数，达到3次时提示重新插枪
	int count=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_action);
		// All views, listeners and the first network request are set up in init.
		init();
	}

	/**   初始化 **/
	private void init(){
		
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		
		// Sent as the pile id by httpGetPayInfo, so the detail request depends on it.
		chargeId=getIntent().getStringExtra(CODE_CHARGE);//充电桩号
		sInfo= (StationInfo) getIntent().getSerializableExtra(CODE_CHARGE_INFO);//充电站
		
		if(chargeId==null||"".equals(chargeId)){
		}
		
		titleStr=getIntent().getStringExtra(TITLE);//标题
		if(titleStr==null||"".equals(titleStr)){
			titleStr="详情";
		}
		
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		TextView titleTv=(TextView) findViewById(R.id.include_title);
		titleTv.setText("充电下单");
		
		staAddrTv=((TextView)findViewById(R.id.station_addr_tv));
		staNameTv=((TextView)findViewById(R.id.station_name_tv));
		staCountTv=((TextView)findViewById(R.id.station_count_tv));
		staFreeTv=((TextView)findViewById(R.id.station_count_free_tv));
		disTv=((TextView)findViewById(R.id.station_dis_tv));
		priceTv=((TextView)findViewById(R.id.station_price_tv));
		logoIv=((ImageView)findViewById(R.id.sta_logo));
		
		// The four money presets share one onClick branch that reads the amount from the button's
		// own label.
		findViewById(R.id.tv_select_moneyf).setOnClickListener(this);
		findViewById(R.id.tv_select_moneyt).setOnClickListener(this);
		findViewById(R.id.tv_select_moneyfif).setOnClickListener(this);
		findViewById(R.id.tv_select_moneytw).setOnClickListener(this);
		
		findViewById(R.id.tv_select_powerf).setOnClickListener(this);
		findViewById(R.id.tv_select_powert).setOnClickListener(this);
		findViewById(R.id.tv_select_powerfif).setOnClickListener(this);
		findViewById(R.id.tv_select_powertw).setOnClickListener(this);
		
		findViewById(R.id.tv_select_timef).setOnClickListener(this);
		findViewById(R.id.tv_select_timet).setOnClickListener(this);
		findViewById(R.id.tv_select_timefif).setOnClickListener(this);
		findViewById(R.id.tv_select_timetw).setOnClickListener(this);
		
		selectTv=((TextView)findViewById(R.id.tv_select_no));
		moneyTv=((TextView)findViewById(R.id.tv_money));
		commitBt=((TextView)findViewById(R.id.bt_commit));
		commitBt.setOnClickListener(this);
		statusTv=((TextView)findViewById(R.id.tv_status));
		// This text remains until the first status poll answers, and it is what the submit button
		// shows while status is still 0.
		statusTv.setText("正在检测充电桩状态...");
		
		findViewById(R.id.tv_select_money).setOnClickListener(this);
		findViewById(R.id.tv_select_power).setOnClickListener(this);
		findViewById(R.id.tv_select_time).setOnClickListener(this);
		// The money tab is the default selection; updateClickView below marks it as selected.
		mCurrClickView=findViewById(R.id.tv_select_money);
		
		moneyEt=((EditText)findViewById(R.id.tv_select_money_edit));
		moneyEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A typed amount sets money, selectMoney and selectMoneyValue to the same whole
				// number, so "30" gives a price of 30.0 yuan. Clearing the box sets all three back
				// to 0 and deselects it.
				String value=moneyEt.getText().toString();
				if(value==null||"".equals(value)){
					moneyEt.setSelected(false);
					money=0;
					selectMoneyValue=0;
					selectMoney=0;
					moneyEt.setHint("其他");
					return;
				}
				int t=Integer.valueOf(value);
				money=t;
				selectMoney=t;
				selectMoneyValue=t;
				// Makes the edit box the current money choice, which deselects any preset button.
				updateView(0,moneyEt);
				moneyEt.setSelected(true);
			}
		});
		
		powerEt=((EditText)findViewById(R.id.tv_select_power_edit));
		powerEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only the quantity is stored here; selectPower stays as it was until submit asks
				// the server for a price through change.
				String value=powerEt.getText().toString();
				if(value==null||"".equals(value)){
					
					selectPowerValue=0;
					money=0;
					selectPower=0;
					powerEt.setSelected(false);
					powerEt.setHint("其他");
					return;
				}
				// For example, typing "15" sets selectPowerValue to 15, and the price is fetched
				// only when the submit button is pressed.
				selectPowerValue=Integer.valueOf(value);
				updateView(1,powerEt);
				powerEt.setSelected(true);
			}
		});
		
		timeEt=((EditText)findViewById(R.id.tv_select_time_edit));
		timeEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Works like the energy box: a typed number of hours is stored without a price,
				// and clearing it sets selectTime and money to 0.
				String value=timeEt.getText().toString();
				if(value==null||"".equals(value)){
					
					selectTimeValue=0;
					money=0;
					selectTime=0;
					timeEt.setSelected(false);
					timeEt.setHint("其他");
					return;
				}
				selectTimeValue=Integer.valueOf(value);
				updateView(2,timeEt);
				timeEt.setSelected(true);
			}
		});
		
		
		// Marks the default tab before the detail request goes out.
		updateClickView(mCurrClickView);
		httpGetPayInfo();
		
		initSelectView();
	}
	
	/**        初始化数据 **/
	private void initData(StationInfo info){
		// With a null result the screen stays unfilled, startHttp stays false and no status
		// polling begins.
		if(info==null)return;
		mInfo=info;
		startHttp=true;
		// The first status poll happens three seconds after this call.
		initTimer();
		staNameTv.setText(info.fname);
		staAddrTv.setText(""+info.faddr);
		staCountTv.setText("总桩数："+info.ftotal);
		staFreeTv.setText("空闲数："+info.ffree);
		
		String cx="优惠时段：";
		String time1=info.getTime1();
		String time2=info.getTime2();
		// The text is prefix, time1, one separator character, time2, spaces and the price.
		String disStr=cx+time1+"至"+time2+"   ";
		String ddisStr=disStr+"￥"+info.fdis_price;
		SpannableString dissb=new SpannableString(ddisStr);
		// The first span covers only time1. For example, with a 5-character prefix and time1
		// "22:00", it colours characters 5 to 10.
		dissb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), cx.length(), cx.length()+time1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second span begins one character after time1 to skip the separator, so in that
		// example it runs from 11 to the end, covering time2 and the discounted price.
		dissb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), cx.length()+time1.length()+1, ddisStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		disTv.setText(dissb);
		priceTv.setText("价格：￥"+info.fprice);
		
		// Universal Image Loader fetches the logo and sets it on logoIv asynchronously.
		ImageLoader.getInstance().displayImage(info.fpile_logo, logoIv); 
		
		// The selected pile number is shown only when the station carries a pile item.
		if(info.pileItem!=null){
			String select1="您选择的充电桩号：";
			SpannableString sbselect=new SpannableString(select1+info.pileItem.no);
			sbselect.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_main_tab_text_dreep)), select1.length(), sbselect.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			selectTv.setText(sbselect);
		}
		String moneyStr="可用金额：";
		SpannableString sbmoney=new SpannableString(moneyStr+info.remain+"元");
		sbmoney.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange)), moneyStr.length(), sbmoney.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		moneyTv.setText(sbmoney);
		
	}
	
	/**
	 *  更新视图
	 **/
	private void updateClickView(View v){
		// Keeps exactly one mode tab selected by clearing the previous one before marking v.
		if(mCurrClickView!=null){
			mCurrClickView.setSelected(false);
		}
		v.setSelected(true);
		mCurrClickView=v;
	}
	
	//-----------------------------API接口请求----------------------------------------------//
	
	/**   请求支付需要的信息  **/
	private void httpGetPayInfo(){
		// Token 123 sends the reply to the detail branch of onSuccessful. This is also called
		// again after a successful login.
		GApp.instance().getWtHttpManager() .getItemBy(this, chargeId, 123);
	}
	
	/**   实时请求盒子状态  **/
	private void httpGetItemStatus(){
		// Called on the Timer's thread. It does nothing until mInfo and its pile item exist, and
		// token 133 sends the reply to the status branch.
		if(mInfo!=null&&mInfo.pileItem!=null){
			GApp.instance().getWtHttpManager().getItemStatus(this, mInfo.pileItem.itemId,133);
		}
	}
	
	//--------------------------充电下单--------------------------------

	/**   发起付款之前的基本条件确定  **/
	private void commit(){
		// Each mode copies its integer quantity into selectValue and its price into money; a price
		// of 0 or less stops with a toast. For example, 10 度 priced by the server at 12.5 sends
		// money 12.5 and selectValue 10. Request code 16 lets onActivityResult close this screen
		// after the order succeeds.
		if(mInfo!=null){
			if(selectType==ChargeOrderActivity.TYPE_PAY_BY_MONEY){//金额
				selectValue=selectMoneyValue;
				money=selectMoney;
				if(money<=0){
					ToastUtil.showShort("请选择或输入金额！");
					return;
				}
			}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_DU){//度
				selectValue=selectPowerValue;
				money=selectPower;
				if(money<=0){
					ToastUtil.showShort("请选择或输入电量！");
					return;
				}
			}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_TIME){//时间
				selectValue=selectTimeValue;
				money=selectTime;
				if(money<=0){
					ToastUtil.showShort("请选择或输入时间！");
					return;
				}
			}
			LogUtil.show("money:"+money+" value:"+selectValue);
			ChargeOrderActivity.startActivity(this, money,String.valueOf(mInfo.pileItem.itemId),Double.valueOf(mInfo.fprice),Double.valueOf(mInfo.fdis_price) , 
					selectType,selectValue,mInfo.time1,mInfo.time2,
					16);
		}
		
	}
	
	/**  初始化电量与时间选择界面 **/
	private void initSelectView(){
		// The money panel stays visible and the other two are hidden, to match the default money
		// mode.
		moneysView=(LinearLayout) findViewById(R.id.view_money);
		powerView=(LinearLayout) findViewById(R.id.view_power);
		timeView=(LinearLayout) findViewById(R.id.view_time);
		
		powerView.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		
	}
	
	//-----------------------------------------------------//
	//起到转换的作用
	
	/**
	 * 
	 * 描述:启动当前的activity
	 */
	public static void startActivity(Activity activity,StationInfo sinfo,String pileId,String title,int code){
		// The caller supplies the request code; this screen reports its result back through
		// setResult.
		Intent it=new Intent(activity, ChargeActionActivity.class);
		it.putExtra(CODE_CHARGE_INFO, sinfo);
		it.putExtra(CODE_CHARGE, pileId);
		it.putExtra(TITLE, title);
		activity.startActivityForResult(it, code);
	}
	
	/**
	 * 
	 * 描述:启动当前的activity
	 */
	public static void startActivity(Activity activity,String stationName,String title,int code){
		// The given station name is stored under the pile id key, so init uses it as chargeId.
		Intent it=new Intent(activity, ChargeActionActivity.class);
		it.putExtra(CODE_CHARGE, stationName);
		it.putExtra(TITLE, title);
		activity.startActivityForResult(it, code);
	}

	//盒子的信息
	StationInfo mInfo;
	
	@Override
	public void onClick(View v){
		
		switch(v.getId()){
			case R.id.tv_select_money:
				// Switching tabs changes only the visible panel and selectType; each mode keeps
				// its own earlier choice and price.
				moneysView.setVisibility(View.VISIBLE);
				powerView.setVisibility(View.GONE);
				timeView.setVisibility(View.GONE);
				selectType=ChargeOrderActivity.TYPE_PAY_BY_MONEY;
				updateClickView(v);
				break;
			case R.id.tv_select_power:
				moneysView.setVisibility(View.GONE);
				powerView.setVisibility(View.VISIBLE);
				timeView.setVisibility(View.GONE);
				selectType=ChargeOrderActivity.TYPE_PAY_BY_DU;
				updateClickView(v);
				break;
			case R.id.tv_select_time:
				moneysView.setVisibility(View.GONE);
				powerView.setVisibility(View.GONE);
				timeView.setVisibility(View.VISIBLE);
				selectType=ChargeOrderActivity.TYPE_PAY_BY_TIME;
				updateClickView(v);
				break;
			case R.id.tv_select_moneyf:
			case R.id.tv_select_moneyt:
			case R.id.tv_select_moneyfif:
			case R.id.tv_select_moneytw:
				// Clearing the box first runs its watcher synchronously, which zeroes the money
				// fields; the preset value written after it then takes effect. In the reverse
				// order, the preset would be wiped out.
				moneyEt.setText("");
				selectType=ChargeOrderActivity.TYPE_PAY_BY_MONEY;
				// A label such as "50元" becomes 50 once the suffix is removed.
				selectMoneyValue=Integer.valueOf(((TextView) v).getText().toString().replace("元", "").trim());
				money=selectMoneyValue;
				selectMoney=selectMoneyValue;
				updateView(0, v);
				break;
			case R.id.tv_select_powerf:
			case R.id.tv_select_powert:
			case R.id.tv_select_powerfif:
			case R.id.tv_select_powertw:
				selectType=ChargeOrderActivity.TYPE_PAY_BY_DU;
				powerEt.setText("");
				// A label such as "20度" becomes 20, and changeBack then asks the server for that
				// amount's price in the background.
				selectPowerValue=Integer.parseInt(((TextView) v).getText().toString().replace("度", "").trim());
				updateView(1, v);
				changeBack(selectPowerValue);
				break;
			case R.id.tv_select_timef:
			case R.id.tv_select_timet:
			case R.id.tv_select_timefif:
			case R.id.tv_select_timetw:
				selectType=ChargeOrderActivity.TYPE_PAY_BY_TIME;
				timeEt.setText("");
				
				// A label such as "2小时" becomes 2 before the price preview is requested.
				selectTimeValue=Integer.valueOf(((TextView) v).getText().toString().replace("小时", "").trim());
				updateView(2, v);
				changeBack(selectTimeValue);
				break;
			case R.id.bt_commit://提交信息去支付
				// Ordering is gated on the last polled status. Before the first poll answers,
				// status is still 0, so the button shows whatever statusTv says.
				if(status==1){
					ToastUtil.showShort("请连接充电枪");
					return;
				}else if(status==2){
					ToastUtil.showShort("桩已连接，正在检测");
					return;
				}else if(status!=3){
					ToastUtil.showShort(statusTv.getText().toString());
					return;
				}
				// A typed energy value needs a server price first: the dialog opens and the token
				// 12 reply calls commit. A preset choice goes straight to commit using the
				// previewed selectPower, and if no preview has answered yet that price is 0 and
				// commit shows a toast.
				if(selectType==ChargeOrderActivity.TYPE_PAY_BY_DU){
					String value=powerEt.getText().toString();
					if(value!=null&&!"".equals(value)){
						showProgressDialog("请稍候...");
						selectPowerValue=Integer.valueOf(value);
						change(selectPowerValue);
					}else{
						commit();
					}
				}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_TIME){
					String value=timeEt.getText().toString();
					if(value!=null&&!"".equals(value)){
						showProgressDialog("请稍候...");
						selectTimeValue=Integer.valueOf(value);
						change(selectTimeValue);
					}else{
						commit();
					}
				}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_MONEY){
					// Money mode needs no server call, because the edit box watcher or preset tap
					// has already set selectMoney.
					String value=moneyEt.getText().toString();
					if(value!=null&&!"".equals(value)){
						selectMoneyValue=Integer.valueOf(value);
					}
					commit();
				}
				break;
			case R.id.include_back:
				finish();
				break;
		}
	}
	
	/**
	 * 描述:更新视图
	 */
	private void updateView(int type,View v){
		// Type 1 is energy and 2 is time; 0 and any other value use the money group.
		if(type==1){
			if(currentPower!=null)currentPower.setSelected(false);
			v.setSelected(true);
			currentPower=v;
		}else if(type==2){
			if(currentTime!=null)currentTime.setSelected(false);
			v.setSelected(true);
			currentTime=v;
		}else{
			if(currentMoney!=null)currentMoney.setSelected(false);
			v.setSelected(true);
			currentMoney=v;
		}
	}
	
	/**
	 * 
	 * 描述:根据电量或者时间以及类型(时间或者电量)切换到当前订单界面
	 * 注意:订单界面会自动请求网络
	 * @param item
	 */
	private void change(int item){
		// The callers open a progress dialog before calling this, so each early return here closes
		// it.
		if(mInfo==null){
			dismissDialog();
			return;
		}
		if(item<=0){
			if(selectType==ChargeOrderActivity.TYPE_PAY_BY_DU){
				ToastUtil.showShort("请选择或输入电量");
			}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_TIME){
				ToastUtil.showShort("请选择或输入时间");
			}else{
				ToastUtil.showShort("请选择或输入金额");
			}
			dismissDialog();
			return;
		}
		if(mInfo.pileItem!=null){
			// Token 12 sends the reply to the branch of onSuccessful that stores the price and
			// then calls commit.
			GApp.instance().getWtHttpManager().changeItemOrder(this, mInfo.pileItem.itemId,selectType,item, 12);
		}
	}
	
	/**
	 * 
	 * 描述:根据电量或者时间以及类型(时间或者电量)预先试算金额
	 * @param item
	 */
	private void changeBack(int item){
		// This is a silent preview, with no toast and no dialog. Its reply (token 124) only
		// updates the stored price of the mode it was asked for, and only while it is that
		// mode's latest preview.
		if(mInfo==null||item<=0){
			return;
		}
		if(mInfo.pileItem!=null){
			// The returned task id is kept per mode, so onSuccessful can match a 124 reply to the
			// mode that asked for it.
			int task=GApp.instance().getWtHttpManager().changeItemOrder(this, mInfo.pileItem.itemId,selectType,item, 124);
			if(selectType==ChargeOrderActivity.TYPE_PAY_BY_DU){
				powerTask=task;
			}else{
				timeTask=task;
			}
		}
	}
	
	
	/**
	 * 
	 * 描述:开启时钟开关
	 */
	private void initTimer(){
		// A cancelled Timer cannot be scheduled again, so a new one is created each time, and the
		// old one is cancelled so that only one runs.
		if(timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		// First run after 3000 ms, then every 3000 ms.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				httpGetItemStatus();
				LogUtil.show("hello");
			}
		}, 3*1000, 3*1000);
	}
	
	//-----------------------------------------------------------
	
	/**   HTTP网络请求监听回调   **/
	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		// Only the pre-order calculation (token 12) shows the progress dialog.
		if(token==12){
			dismissDialog();
		}
		switch(token){
		  case 12://预交金额
			  if(resultData!=null&&resultData.isSuccess()){
				  try {
					JSONObject obj=new JSONObject(resultData.getDataStr());
					if(obj!=null){
						if(obj.has("money")){
							// The price goes into the current mode's slot because commit reads it
							// from there instead of from money.
							money=obj.optDouble("money");
							if(selectType==ChargeOrderActivity.TYPE_PAY_BY_DU){
								selectPower=money;
							}else if(selectType==ChargeOrderActivity.TYPE_PAY_BY_TIME){
								selectTime=money;
							}
							commit();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  }
			  break;
		  case 123://请求充电桩信息
			  if(resultData!=null){
					if(resultData.isSuccess()){
						// The ResultData supplies its parser; after parsing, p.info holds the
						// station and pile, or null.
						ChargeItemDetailParser p=(ChargeItemDetailParser) resultData.inflater();
						p.parser(resultData.getDataStr());
						initData(p.info);
					}else{
						ToastUtil.showShort(resultData.messageDes);
						// Code -2 opens login with request code 42, and onActivityResult retries
						// the detail request after the user logs in.
						if(resultData.code==-2){//登陆过期
							LoginActivity.startLoginActivity(this, 42);
						}
					}
				}
			  break;
		  // This is the same parsing as token 12 but without commit. It only keeps the previewed
		  // amount so a later plain submit has a price. A reply to an older preview, or one
		  // answering after the mode changed, goes to the mode it was asked for or is dropped.
		  case 124:
			  //试算金额
			  if(resultData!=null&&resultData.isSuccess()){
				  try {
					JSONObject obj=new JSONObject(resultData.getDataStr());
					if(obj!=null){
						if(obj.has("money")){
							money=obj.optDouble("money");
							if(taskId==powerTask){
								selectPower=money;
							}else if(taskId==timeTask){
								selectTime=money;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  }
			  break;
		  case 133://获取盒子状态
			  if(resultData!=null){
				 if(resultData.isSuccess()){
					 try {
						JSONObject obj=new JSONObject(resultData.getDataStr());
						// If the reply has no status field, it counts as 0 and falls to the
						// default branch.
						status=obj.optInt("status",0);
						switch(status){
							case 1:
								statusTv.setText("请连接充电枪");
								count=0;
								break;
							case 2:
								LogUtil.show("http: count:"+count);
								// count tracks consecutive status-2 replies and any other result
								// resets it. At one poll every 3 s, the third reply in a row,
								// about 9 s later, shows the reinsert message.
								count++;
								if(count>=3){
									statusTv.setText("枪插入不正确，请重新插入");
								}else{
									statusTv.setText("正在检测");
								}
								break;
							case 3:
								statusTv.setText("允许下单充电");
								count=0;
								break;
							default:
								count=0;
								statusTv.setText("桩被占用");
								break;
						}
					} catch (JSONException e) {
						count=0;
						statusTv.setText("电桩出现故障！");
						e.printStackTrace();
					}
				 }else{
					 statusTv.setText("电桩出现故障！");
					 count=0;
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
		// Only a failed pre-order calculation closes the progress dialog, and only a failed status
		// poll changes the status text.
		if(token==12){
			dismissDialog();
		}
		if(token==133){
			// A failed poll changes only the text; status keeps its last value, so the submit
			// check still uses the last successful reply.
			statusTv.setText("您处于离线状态，请检测网络！");
		}
	}
	
	/*****               onActivityResult               *********/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// When the order screen reports success, this screen passes RESULT_OK to its own caller
		// and closes.
		if(requestCode==16&&resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}else if(requestCode==42){//登入
			// Cancelling login closes the screen; any other result fetches the pile details again.
			if(resultCode==RESULT_CANCELED){//取消
				finish();
			}else{//登入成功
				httpGetPayInfo();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is in the background; timer is set to null so initTimer
		// builds a fresh one.
		if(timer!=null){
			timer.cancel();
		}
		timer=null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After destruction, onResume must not restart polling.
		startHttp=false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Polling restarts only after pile details have loaded, because the status request needs
		// mInfo.
		if(startHttp){
			initTimer();
		}
	}
}
