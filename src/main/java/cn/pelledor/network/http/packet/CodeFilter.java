/*
 * Reacts to a response status code after logging it: success does nothing, the login-required code
 * signs the user out and opens the login screen, and every other code goes to toast.
 */
package cn.pelledor.network.http.packet;

import android.content.Intent;
import android.text.TextUtils;

import cn.pelledor.GApp;
import cn.pelledor.data.EUserInfoDB;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.ToastUtil;

public class CodeFilter {
	private static final String TAG = "CodeFilter";

	/**
	 * 业务错误码定义
	 */
	public static final int CODE_JUMP_LOGIN = -2;

	/**
	 * 判断返回的状态码
	 */
	public static void code(int code, String msg) {

		LogUtil.show(TAG, "code=" + code + ",msg=" + msg);

		switch (code) {
		case ResultData.SUCCESS:

			break;
		case CODE_JUMP_LOGIN:
			// Stored and in-memory user info are both cleared before the login screen is posted.
			EUserInfoDB.clearUserInfo();
			GApp.instance().setUserInfo(null);
			GApp.instance().getAppHandler().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(GApp.instance(),
							LoginActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context rather than from an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					GApp.instance().startActivity(intent);
				}
			});
			break;

		default:

			toast(code, msg);
		
			break;
		}
	}

	private static void toast(int code, String msg) {

	}


	public static boolean onErrorCode(final int errorCode, final String msg) {

		String tip = null;
		if (TextUtils.isEmpty(tip)) {
			return false;
		}
		ToastUtil.showLong(tip);
		return true;
	}

}
