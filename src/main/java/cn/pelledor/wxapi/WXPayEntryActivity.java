/*
 * Receives WeChat's payment callback, records success in GApp.isPay and shows the outcome in a
 * dialog whose closing also closes the activity. onCreate and onNewIntent both pass their intent
 * to the WeChat API, which calls onResp. Responses that are not payments close the activity at
 * once.
 */
package cn.pelledor.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.pelledor.GApp;
import cn.pelledor.R;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat hands the result of a payment to this activity, found by its name under the package.
 * It sets GApp.isPay for the paying screen (ChargeOrderActivity, PayToAccountActivity), which
 * reads it when it comes back to the front, shows the result and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// handleIntent returns false for an intent WeChat cannot handle, and the activity then
		// finishes so that no empty screen stays.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent on the newest intent when the activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
			finish();
			return;
		}
		// isPay is set before the dialog, so it holds even if the user leaves without closing it.
		// Every code but ERR_OK sets it false.
		GApp.instance().isPay = resp.errCode == BaseResp.ErrCode.ERR_OK;
		int result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			result = R.string.errcode_sendfail;
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = R.string.errcode_uncom;
			break;
		// Any other code, such as a general error, shows the unknown-result text.
		default:
			result = R.string.errcode_unknown;
			break;
		}
		// Both the OK button and back call finish, so closing the dialog either way also closes
		// the activity.
		new AlertDialog.Builder(this).setTitle(R.string.pay_result_tip)
				.setMessage(getString(R.string.pay_result_callback_msg, getString(result)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}
}
