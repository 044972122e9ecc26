/*
 * Shows and edits the signed-in user's profile. initView first fills the nickname from the cached
 * user in GApp. It then requests the full profile with token 22, and the reply fills every field
 * through initData. Gender and birth date are chosen in dialogs that keep their picks in the sex
 * and daysStr fields. commit sends all edited fields as a new EUserinfo with token 25 and closes
 * the screen once the server reports success, while both requests share one progress dialog that
 * each callback dismisses.
 */
package cn.pelledor.ui.my;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.UserParser;
import cn.pelledor.ui.common.MyDatePicker;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.TimeUtil;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

/**
 * Acts as its own click listener and network callback; the integer token passed with each request
 * tells onSuccessful which reply it is handling.
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener, UICallBack {
	TextView birthTv,saveTv,sexTv;
	EditText nameEt,nickEt,idEt;
	ArrayList<String> menus = new ArrayList<String>();
	EUserinfo user;
	/**
	 * Gender index sent by commit; it matches positions in the gender menu (0, 1 or 2) and is
	 * replaced by the server value in initData.
	 */
	int sex=1;
	private Dialog mDialog = null;
	private boolean isSetDate = false;
	/**
	 * Birth text being picked in the date dialog; the confirm button copies it into birthTv, and
	 * cancel empties it without touching birthTv.
	 */
	String daysStr = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initView();
	}

	
	private void initView() {
		user = GApp.instance().getUserInfo();
		findViewById(R.id.include_back).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("个人信息");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		
		nickEt = (EditText) findViewById(R.id.user_nick);
		nameEt = (EditText) findViewById(R.id.user_name);
		idEt = (EditText) findViewById(R.id.user_ids);
		birthTv = (TextView) findViewById(R.id.user_birth);
		birthTv.setOnClickListener(this);
		sexTv = (TextView) findViewById(R.id.user_sex);
		sexTv.setOnClickListener(this);
		
		findViewById(R.id.item_commit).setOnClickListener(this);
		
		// Shows the cached nickname at once so the field is not blank while the profile request
		// runs.
		nickEt.setText(user.nick);
		
		
		showProgressDialog("获取个人信息中...");
		// Token 22 marks this reply as the profile fetch in onSuccessful.
		GApp.instance().getWtHttpManager().getMyInfo(this,22);
		
	}
	
	private void commit(){
		String nick = nickEt.getText().toString();
		String name = nameEt.getText().toString();
		String ids = idEt.getText().toString();
		String birth = birthTv.getText().toString();
		// Sends a fresh object holding only the five edited fields; the cached user from GApp is
		// not changed here.
		EUserinfo us = new EUserinfo();
		us.nick = nick;
		us.realName = name;
		us.birth = birth;
		us.idCard = ids;
		us.sex = sex;
		
		showProgressDialog("修改中...");
		GApp.instance().getWtHttpManager().updateMyInfo(this,us,25);
		
		
	}

	public void initData(EUserinfo u){
		nickEt.setText(u.nick);
		nameEt.setText(u.realName);
		idEt.setText(u.idCard);
		sexTv.setText(u.getSex());
		// Keeps the numeric gender in step with the shown text, so an unchanged gender is sent
		// back as it was loaded.
		sex = u.sex;
		birthTv.setText(u.birth);
	}

	@Override
	public void onCancel(int token) {

	}
	@Override
	public void onSuccessful(ResultData resultData,int taskId,int token) {
		dismissDialog();
		// A failed or empty profile reply leaves the fields as they are and shows no message.
		if (token == 22) {
			if (resultData != null && resultData.isSuccess()) {
				UserParser p = (UserParser) resultData.inflater();
				EUserinfo info = p.info;
				if (info != null) {
					initData(info);
					
				}
			} 
			
		}else if (token == 25) {
			if (resultData != null) {
				if (resultData.isSuccess()) {
					UserParser parser = (UserParser) resultData.inflater();
					
					// Leaves the screen only on success; a failure keeps the form open and shows
					// the server message.
					finish();
				}else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		}
		
		
	}

	@Override
	public void onNetError(int responseCode,String errorDesc,int token) {
		// Only hides the progress dialog; the fields keep their current values.
		dismissDialog();
	}

	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.include_back:
			onBackPressed();
			break;
		case R.id.user_sex:
			menus.clear();
			menus.add("保密");
			menus.add("男");
			menus.add("女");
			mDialog = null;
			mDialog = OptionDialog.showSelectDialog(this, menus, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The item id is used as the index into menus, so choosing the second entry
					// sets sex to 1.
					int pos = (int) id;
					
					sexTv.setText(menus.get(pos));
					sex = pos;
					mDialog.dismiss();
				}
				
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			
			break;

		case R.id.user_birth:
			String date = birthTv.getText().toString();
			daysStr = date;
			int year,month,day;
			// Takes the picker start values from the birth text. When that text is empty, it uses
			// the current date moved back thirty years and stores that in daysStr, so confirming
			// without a change still writes it.
			if (date!=null&&!"".equals(date)) {
				year = getYearDate(date,1);
				month = getYearDate(date, 2);
				day = getYearDate(date, 3);
			} else {
				date = TimeUtil.getFormatDate(System.currentTimeMillis());
				year = getYearDate(date,1)-30;
				month = getYearDate(date, 2);
				day = getYearDate(date, 3);
				// month parsed from the date text is already 1-based
				daysStr = year+"-"+month+"-"+day;
			}
			// Reads month and day again from date, which in the empty case now holds today's text.
			month = getYearDate(date, 2);
			day = getYearDate(date, 3);
			
			MyDatePicker dp = new MyDatePicker(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year,int month, int day) {
				}
			}, year, month-1, day);
			dp.setDateChangeListener(new MyDatePicker.DateChangeListener() {
				@Override
				public void onDateChange(View v, int year, int month,int day) {
					daysStr = year + "-" + (month + 1) + "-" + day;
				}
			});
			
			dp.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					birthTv.setText(daysStr);
					dialog.dismiss();
				}
			});
			dp.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					daysStr = "";
					dialog.dismiss();
				}
			});
			
			dp.show();
			break;
			
		case R.id.item_commit:
			commit();
			break;

		default:
			break;
		}

	}
	
	/**
	 * Splits "year-month-day" text on dashes and returns the part chosen by dateIndex (1 year, 2
	 * month, 3 day). Null or empty text, or text without exactly three parts, gives -1, and a
	 * non-numeric part makes Integer.valueOf throw NumberFormatException.
	 */
	private int getYearDate(String date,int dateIndex){
		if (date!=null && !"".equals(date)) {
			String[] parts = date.split("-");
			if (parts!=null && parts.length==3) {
				if (dateIndex==1) 
					return Integer.valueOf(parts[0]);
				else if (dateIndex==2) 
					return Integer.valueOf(parts[1]);
				else if (dateIndex==3) 
					return Integer.valueOf(parts[2]);
				
			}
		}
		
		return -1;
	}

}
