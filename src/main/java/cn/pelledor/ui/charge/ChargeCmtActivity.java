/*
 * Opens the charge comment layout as a screen that returns a result.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;

public class ChargeCmtActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_cmt);
		init();
	}

	private void init() {
		
	}
	/**
	 * Launches it under the caller's request code, sending no extras.
	 */
	public static void startCmt(Activity activity,int code){
		Intent itIntent = new Intent(activity, ChargeCmtActivity.class);
		activity.startActivityForResult(itIntent, code);
	}
}
