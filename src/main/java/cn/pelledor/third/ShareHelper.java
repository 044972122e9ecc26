/*
 * Wraps the ShareSDK one-key share dialog for the app. A lazily created single instance offers
 * helpers that share an image, a link or both through one private builder that fills in a default
 * title and link. It also offers menus driven by a content callback, a station-sharing variant and
 * a customised dialog in showShare2. Most share methods initialise ShareSDK on their Context
 * before building an OnekeyShare and calling show, while showShare2 uses the application context
 * and skips that step. getPlatformList separately builds a toolbar view.
 */
package cn.pelledor.third;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import java.util.HashMap;

public class ShareHelper {
	
	private static ShareHelper mHelper = null;
	
	private ShareHelper() {
	}
	
	/**
	 * Lazy creation: the first call builds the instance and later calls return the same one.
	 */
	public static ShareHelper instance() {
		
		if (mHelper == null) {	
			mHelper = new ShareHelper();
		}
		return mHelper;
	}
	
	/**
	 * Initialises ShareSDK and returns the shared instance so calls can be chained after
	 * instance().
	 */
	public ShareHelper initShare(Context context) {
		
		ShareSDK.initSDK(context);
		
		return mHelper;
	}
	
	/**
	 * Stops ShareSDK for the given context, the counterpart of initShare.
	 */
	public void stopShare(Context context) {
		
		ShareSDK.stopSDK(context);
	}
	
	/**
	 * The three share helpers differ only in which of image path and link they pass; none names a
	 * platform, so the dialog is built with setSilent(true).
	 */
	public void shareImg(Context context, String title, String content, String imgPath) {
		
		this.showShare(context, title, content, imgPath, null, null);
	}
	
	public void shareUrl(Context context, String title, String content, String url) {
		
		this.showShare(context, title, content, null, url, null);
	}
	
	public void shareImgAndUrl(Context context, String title, String content, String imgPath, String url) {
		
		this.showShare(context, title, content, imgPath, url, null);
	}
	
	/**
	 * @param c 上下文
	 * @param title  标题，为空时使用默认标题
	 * @param text  分享文本
	 * @param imgPath 图片的本地路径，可为空
	 * @param url  分享链接，为空时使用默认网址
	 * @param platform 标识平台的字符串，为null时弹出分享菜单
	 */
	private void showShare(Context c, String title, String text, String imgPath, String url, String platform) {

		ShareSDK.initSDK(c);
		OnekeyShare oks = new OnekeyShare();

		// title标题
	    oks.setTitle(StringUtil.isEmptyString(title)?"E车充电分享":title);

		// 链接为空时使用默认网址
		if(StringUtil.isEmptyString(url)){
			// An empty or null link falls back to the site address, which then serves as both the
			// title link and the content link.
			url = "http://www.evstation.example";
		}
		oks.setTitleUrl(url);

		// text是分享文本
		oks.setText(text);

		// 图片的本地路径
		if(!StringUtil.isEmptyString(imgPath))
			oks.setImagePath(imgPath);
		
		oks.setUrl(url);
	 
		// site是分享此内容的网站名称
		oks.setSite(c.getString(R.string.app_name));
 
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.evstation.example");

		// Silent by default; only an explicit platform turns silent off and targets that platform.
		oks.setSilent(true);

		if (platform != null) {

			oks.setSilent(false);

			oks.setPlatform(platform);

		}

		// 启动分享GUI
		oks.show(c);
	}	
	
	/**
	 * 分享菜单
	 * @param c 上下文
	 * @param callback   分享内容
	 */
	public void showShare(Context c,
			ShareContentCustomizeCallback callback) {
		// Delegates with no result listener.
		showShare(c,callback,null);
	}
	
	/**
	 * 
	 * @param c  上下文
	 * @param callback   分享内容
	 * @param platformActionListener    分享结果监听
	 */
	public void showShare(Context c,
			ShareContentCustomizeCallback callback,PlatformActionListener platformActionListener) {

		ShareSDK.initSDK(c);
		OnekeyShare oks = new OnekeyShare();
		// Timeouts of 20000 are set through static ShareSDK calls, so they also hold for later
		// shares made by other methods.
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);

		// site是分享此内容的网站名称
		oks.setSite(c.getString(R.string.app_name));

		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.evstation.example");
		// 启动分享菜单
		oks.setShareContentCustomizeCallback(callback);
		// Content is supplied per platform by the callback; the listener receives the outcome and
		// is null when reached from the two-argument overload.
		oks.setCallback(platformActionListener);
		oks.show(c);
	}
	
	
	/**
	 * 分享菜单
	 * @param c 上下文
	 */
	public void showShareInvite(Context c,String viewTitle,
			ShareContentCustomizeCallback callback
			,PlatformActionListener platformActionListener) {

		ShareSDK.initSDK(c);
		OnekeyShare oks = new OnekeyShare();
		
		// site是分享此内容的网站名称
		oks.setSite(c.getString(R.string.app_name));

		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.evstation.example");
		
		oks.setShareContentCustomizeCallback(callback);
		oks.setCallback(platformActionListener);
		
		
		// Hides the WeChat Favorites target from the menu.
		oks.addHiddenPlatform(WechatFavorite.NAME);
		
		// 启动分享菜单
		oks.show(c);

	}

	
	/**
	 * 分享充电站消息给其他人
	 * @param c  上下文
	 * @param sid  充电站id
	 */
	public void showShareToFriend(Context c,long sid){
		ShareSDK.initSDK(c);
		OnekeyShare oks = new OnekeyShare();
		
		//不显示微信收藏
		
		oks.addHiddenPlatform(WechatFavorite.NAME);
		
		// Example: sid 42 gives a link ending stationShare.aspx?id=42, which becomes both the
		// suffix of the share text and the share url.
		String url = "http://api.evstation.example/stationShare.aspx?id="+sid;
		
		ShareSDK.initSDK(c);
		
		oks.setTitle("E车充电");
		
		oks.setText("#E车充电:"+url);
		
		oks.setUrl(url);
		
		oks.setSite(c.getString(R.string.app_name));
		
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.evstation.example");
		
		oks.setSilent(true);
		
		// 启动分享GUI
		oks.show(c);
	}

	/**
	 * 创建一个平台列表的View，并返回
	 * @param c
	 * @return
	 */
	public LinearLayout getPlatformList(Context c) {
		// Builds a bar holding a share-to label and a horizontal scroll view whose single child is
		// an empty LinearLayout.
		LinearLayout llToolBar = new LinearLayout(c);
		LinearLayout.LayoutParams lpTb = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llToolBar.setLayoutParams(lpTb);

		TextView tvShareTo = new TextView(c);
		// getStringRes looks up share_to by name; a result of 0 or less means not found, and the
		// label is then left without text.
		int resId = cn.sharesdk.framework.utils.R.getStringRes(c, "share_to");
		if (resId > 0) {
			tvShareTo.setText(resId);
		}
		// Opaque light grey label text, 18 dip in size.
		tvShareTo.setTextColor(0xffcfcfcf);
		tvShareTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// 9 dip converted to pixels, reused for the label's left margin and all four scroll view
		// margins.
		int dp_9 = cn.sharesdk.framework.utils.R.dipToPx(c, 9);
		LinearLayout.LayoutParams lpShareTo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpShareTo.gravity = Gravity.CENTER_VERTICAL;
		lpShareTo.setMargins(dp_9, 0, 0, 0);
		tvShareTo.setLayoutParams(lpShareTo);
		llToolBar.addView(tvShareTo);

		HorizontalScrollView sv = new HorizontalScrollView(c);
		sv.setHorizontalScrollBarEnabled(false);
		sv.setHorizontalFadingEdgeEnabled(false);
		LinearLayout.LayoutParams lpSv = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpSv.setMargins(dp_9, dp_9, dp_9, dp_9);
		sv.setLayoutParams(lpSv);
		llToolBar.addView(sv);

		LinearLayout llPlat = new LinearLayout(c);
		// FrameLayout params because HorizontalScrollView is a FrameLayout subclass and lays out
		// its child with them.
		llPlat.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT));
		sv.addView(llPlat);

		return llToolBar;
	}
	
	
    /**
     * Shares a station link through the menu: with sid 7 and name Hub, the text is Hub, a space,
     * then the station link ending id=7. It calls showShare2 with silent off, no platform, img as
     * the image URL and captureView false.
     */
    public void shareToAll(final long sid,String staName,String img){
    	
		String url = "http://api.evstation.example/stationShare.aspx?id="+sid;
		
		showShare2(false,"e车充电",url,staName +" "+url ,
				img, null, false) ;

    }
    
    /**
     * 显示分享信息
     * 
     * @param platform 要分享到哪个平台, 没有可以传null
     */
    public void showShare2(boolean silent , String title ,String url , final String text , 
    		final String pageImg  , String platform , final boolean captureView ) {
        
    	// The application context from GApp is used for strings and to show the dialog, and no
    	// ShareSDK.initSDK call is made here.
    	final Context context = GApp.instance();
    	
    	OnekeyShare oks = new OnekeyShare();
    	// At share time the callback fills the chosen platform's params from the arguments: text
    	// goes to text, comment and setText, and url to the url, title link and site link.
    	oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
    			@Override
    			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
              		// 网页分享类型
              		paramsToShare.setShareType(4);
              		String content = text;
              		
					paramsToShare.setImageUrl(pageImg);
					paramsToShare.text = content;
              		paramsToShare.setComment(content);            
              		
              		paramsToShare.setTitle(title);
              		paramsToShare.setText(content);
              		paramsToShare.setUrl(url);
              		paramsToShare.setTitleUrl(url);
              		paramsToShare.setSiteUrl(url);
    			}
    	});
    	
    	// Cancel and success each show a short toast.
    	oks.setCallback(new PlatformActionListener(){

			@Override
			public void onCancel(Platform arg0, int arg1) {
				ToastUtil.showShort("取消分享");
			}
			
			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				ToastUtil.showShort("分享成功！");
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				
			}});

    	oks.setTitle(title);
    	// titleUrl 标题链接
    	oks.setTitleUrl(url);
    	// text是分享文本
    	oks.setText(text);
    	// The dialog-level url is the fixed API host, while the callback puts the url argument on
    	// each platform's params.
    	oks.setUrl("http://api.evstation.example");
    	// comment是我对这条分享的评论
    	oks.setComment(text);
    	// site是分享此内容的网站名称
    	oks.setSite(context.getString(R.string.app_name));
    	// siteUrl是分享此内容的网站地址
    	oks.setSiteUrl("http://www.evstation.example");

        oks.setVenueName(context.getString(R.string.app_name));

        // 静默分享
        oks.setSilent(silent);

        // 分享界面主题
        String platformCategory = "classic";
        // The category string is fixed to classic and compared against SKYBLUE's lowercased name;
        // any value that does not match selects CLASSIC.
        if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(platformCategory)) {
            oks.setTheme(OnekeyShareTheme.SKYBLUE);
        } else {
        	oks.setTheme(OnekeyShareTheme.CLASSIC);
        }

        // A platform name targets that platform; null leaves the choice to the menu.
        if (platform != null) {
        	oks.setPlatform(platform);
        } 

        // 显示为Dialog模式
        oks.setDialogMode();
        // 关闭SSO授权
        oks.disableSSOWhenAuthorize();
        // 展示分享的ShareMenu
        oks.show(context);
    }
        	
}
