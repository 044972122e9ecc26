/*
 * Modal progress dialog that shows a single message line; construct it, then call showProgress to
 * fill in the text and display it.
 */
package cn.pelledor.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.pelledor.R;

public class CustomeProgressDialog extends Dialog {
	
	private Context mContext;
 
	public CustomeProgressDialog(Context context) {
		super(context, R.style.customer_progress_dialog);
		mContext = context;
	}
 
	/**
	 * Takes the caller's theme in place of the default progress style.
	 */
	public CustomeProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public CustomeProgressDialog showProgress(Context context, String msg) {
		setContentView(R.layout.view_progress);
		TextView msgTv = (TextView) findViewById(R.id.pro_msg);
		msgTv.setText(msg);
		show();
		return this;
	}
}
