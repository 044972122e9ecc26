/*
 * Shows a caller-supplied view as a dialog pinned to the screen's bottom edge and stretched to the
 * display width. Call addContentView before each show, because dismiss drops the view and a show
 * without one skips the content and cancel settings.
 */
package cn.pelledor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.pelledor.R;

/**
 * Dialog显示在屏幕的底部
 */
public class BottomDialog extends Dialog  implements View.OnClickListener{

	protected Context mContext;
	protected View mContentView = null;
	protected Handler mHandler = new Handler();

	public BottomDialog(Context context) {
		super(context, R.style.customDialog);
		getWindow().setGravity(Gravity.BOTTOM);
		mContext = context;
	}

	public void addContentView(View view) {
		mContentView = view;
	}

	@Override
	public void show() {
		if (mContentView != null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			// On a 1080-pixel-wide display the view gets width 1080 and a height that wraps its
			// content.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dm.widthPixels,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentView(mContentView, params);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
		}
		super.show();
	}

	@Override
	public void dismiss() {
		if (mContentView != null) {
			// Cleared so that a later show sets no content unless addContentView is called again.
			mContentView = null;
		}
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
	}

}
