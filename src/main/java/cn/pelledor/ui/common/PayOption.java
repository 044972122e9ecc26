/*
 * Singleton that starts WeChat Pay: init registers the app with a WeChat API handle, then pay
 * parses the order string and sends the request on a background thread.
 */
package cn.pelledor.ui.common;

import android.content.Context;

import cn.pelledor.entry.WxPayInfo;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.WxPayHelper;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayOption {
	private static PayOption mPayOption = null;
	private IWXAPI api;
	private WxPayHelper wxPay = null;
	
	private PayOption() {
		mPayOption = this;
	}
	
	public static PayOption instance(){
		if(mPayOption == null)
			mPayOption = new PayOption();
		return mPayOption;
	}
	
	/**
	 * Must run before pay, which reads api without a null check.
	 */
	public PayOption init(Context c)
	{
		 api = WXAPIFactory.createWXAPI(c, "YOUR_WECHAT_APP_ID");
		 api.registerApp("YOUR_WECHAT_APP_ID");
		 return mPayOption;
	}
	
	 public void pay(final String data) {
		 wxPay = new WxPayHelper();
         // Below this fixed support level the user gets a toast and nothing is sent.
         boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
         if(!isPaySupported)
         {
        	 ToastUtil.showShort("您的微信版本不支持微信支付,请更新最新版本再操作！");
         	return;
         }
         
         // Parsing happens on the caller's thread; a null result means the thread starts but sends
         // nothing.
         final WxPayInfo wxinfo = wxPay.parser(data);
         new Thread(){
        	 public void run() {
        		if(wxinfo!=null)
        			wxPay.sendPayReq(api,wxinfo);
        	 }
         }.start();
 	}
}
