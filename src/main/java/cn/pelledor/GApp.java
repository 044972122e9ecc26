/*
 * Application singleton that, when the process starts, sets up crash handling, network monitoring,
 * the map SDK, the screen size and the image loader, and then hands shared objects to the rest of
 * the app. The constructor sets the static app field, so instance() returns the running
 * Application once Android has built it. A Handler created in onCreate carries network-change
 * notices to registered listeners and starts the verification-code countdown, which broadcasts
 * each remaining second. It also keeps the logged-in user, cached in memory and backed by
 * EUserInfoDB, and manages WebView cookies for one fixed host.
 */
package cn.pelledor;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.pelledor.data.EUserInfoDB;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.network.WTHttpManager;
import cn.pelledor.network.WTNetWork;
import cn.pelledor.network.WTNetWork.OnNetWorkNotifiy;
import cn.pelledor.util.CrashHandler;
import cn.pelledor.util.LogUtil;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GApp extends Application implements Thread.UncaughtExceptionHandler {

	/**
	 * Set by the constructor; instance() creates a new GApp only while this is still null.
	 */
	private static GApp app;

	/**
	 * Created in onCreate on the main thread, so Runnables posted to it run there; it is null
	 * before onCreate.
	 */
	Handler mAppHandler;
	WTHttpManager mHttp;
	
	
	EUserinfo mUser;

	/**
	 * Listeners called by notifyNetWork in registration order; ArrayList keeps duplicates, so a
	 * listener added twice is called twice.
	 */
	private List<WTNetWork.OnNetWorkNotifiy> mOnNetWorkNotifyList = new ArrayList<WTNetWork.OnNetWorkNotifiy>();
	public static String ACTION_TIMER="com.glammap.timer";
	/**
	 * Action of the countdown broadcasts sent by codeRun, each carrying the remaining seconds
	 * under KEY_TIMER.
	 */
	public static String ACTION_CODE_TIMER="com.glammap.codetimer";
	public static String KEY_TIMER="timer";
	public static String codeUrl = "";
	public boolean isPublish = false;
	public boolean isNotify = false;
	public DisplayMetrics metrics = null;
	public String cookie = "";
	public boolean isPay = false;
	public GApp() {
		app = this;
	}

	@Override
	public void onCreate() {
		try
		{
			// Loads the AsyncTask class here on the main thread, early in startup; if the class
			// cannot be found, the error is ignored.
			Class.forName("android.os.AsyncTask"); 
		}catch(ClassNotFoundException e)
		{
		}
		super.onCreate();
		CrashHandler.getInstance().init(this);
		mAppHandler = new Handler();

		// 监听网络变化
		WTNetWork.checkNetWork(this);
		
		
		SDKInitializer.initialize(getApplicationContext());
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		wm.getDefaultDisplay().getMetrics(metrics);
		// Stores the shorter side as width whatever the current rotation: a 1920 x 1080 landscape
		// display gives screenWidth 1080 and screenHeight 1920; equal sides take the else branch
		// and give the same result.
		if(metrics.widthPixels < metrics.heightPixels)
		{
			Global.screenWidth = metrics.widthPixels;
			Global.screenHeight = metrics.heightPixels;
		}else
		{
			Global.screenWidth = metrics.heightPixels;
			Global.screenHeight = metrics.widthPixels;
		}
		initImageLoader(this);
	
	}

	public static GApp instance() {
		if (app == null) {
			app = new GApp();
		}
		return app;
	}

	/**
	 * 获取系统配置 - 首选项保存
	 * 
	 * @return
	 */
	private SharedPreferences settings;
	/**
	 * Opened lazily on first call, in MODE_PRIVATE.
	 */
	public SharedPreferences getSharedSettings() {
		if (settings == null)
			settings = getSharedPreferences(Global.PREFERENCES_FILE_SYSTEM, Context.MODE_PRIVATE);
		return settings;
	}
	
	/**
	 * 设置用户信息
	 * 
	 * @param uInfo
	 */
	public void setUserInfo(EUserinfo uInfo) {
		// Only a non-null user is saved; passing null clears just the cached copy, so the next
		// getUserInfo or isLogin reads EUserInfoDB again.
		if (uInfo != null) {
			// 持久化用户信息
			EUserInfoDB.saveUserInfo(uInfo);
		}

		mUser = uInfo;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public EUserinfo getUserInfo() {
		// Loads from EUserInfoDB once and keeps the result; while that result is null, every call
		// queries again.
		if (mUser == null) {
			mUser = EUserInfoDB.getUserInfo();
		}
		return mUser;
	}
	public boolean isLogin()
	{
		mUser = getUserInfo();
		
		return mUser!=null;
	}

	public Handler getAppHandler() {
		return mAppHandler;
	}
	
	public WTHttpManager getWtHttpManager() {
		// Built on first use and then shared, so every caller gets the same WTHttpManager.
		if (mHttp == null) {
			mHttp = new WTHttpManager(this);
		}
		return mHttp;
	}
	public void initImageLoader(Context context) {

		// This configuration tuning is custom. You can tune every option, you may tune some of them,// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);// method.	
		
		File cacheDir = new File(Global.PHOTO_PATH);
		// Newest queued requests are served first (LIFO); in memory each image is kept at one
		// size, at most 230 x 480; on disk, files named by the MD5 of the URI go into
		// Global.PHOTO_PATH with no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.memoryCacheExtraOptions(230, 480) // max width, max height
        .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(getDefaultDisplayImageOptions())
        .discCache(new UnlimitedDiskCache(cacheDir))
        .build();
		
		
        // ImageLoader must be initialised before any image is displayed through it, which is why
        // this runs from onCreate.
        ImageLoader.getInstance().init(config);
	}
	public DisplayImageOptions getDefaultDisplayImageOptions()
	{
		// Transparent while loading, white for an empty URI or a failure, with a 200 ms fade-in;
		// RGB_565 uses two bytes per pixel instead of four.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(android.R.color.transparent)
		.showImageForEmptyUri(R.color.white)
		.showImageOnFail(R.color.white)
		.cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(200))
        .build();
		return options;
	}
	public DisplayImageOptions getRoundDisplayImageOptions(int roundPixels)
	{
		// Sets no empty-URI or failure image; uses ImageScaleType.EXACTLY and rounds the corners
		// by roundPixels.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(android.R.color.transparent)
		.showImageOnLoading(android.R.color.transparent)
		.cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(roundPixels))
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		return options;
	}
	public DisplayImageOptions getCircleDisplayImageOptions(int onLoadingIcon,int emptyIcon,int onFailIcon)
	{
		// The caller passes the three drawable resource ids, and the image is cropped to a circle.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(onLoadingIcon)
		.showImageForEmptyUri(emptyIcon)
		.showImageOnFail(onFailIcon)
		.cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new CircleBitmapDisplayer())
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		return options;
	}
	public void notifyNetWork(final WTNetWork.NET_TYPE netType) {
		// Before onCreate the handler is null and the notice is dropped; otherwise listeners run
		// later on the main thread, taken from the list as it stands when the Runnable runs, not
		// when it was posted.
		if (mAppHandler != null) {
			mAppHandler.post(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < mOnNetWorkNotifyList.size(); i++) {
						OnNetWorkNotifiy listener = mOnNetWorkNotifyList.get(i);
						listener.onNetNotify(netType);
					}
				}
			});
		}
	}

	/**
	 * 注册网络切换通知
	 * 
	 * @param net
	 */
	public void registerOnNetChangeNotify(OnNetWorkNotifiy net) {
		mOnNetWorkNotifyList.add(net);
	}

	/**
	 * 移除网络切换通知
	 * 
	 * @param net
	 */

	public void removeOnNetChangeNotify(OnNetWorkNotifiy net) {
		// Removes the first occurrence matched by equals; a listener that was never registered is
		// ignored.
		mOnNetWorkNotifyList.remove(net);
	}



	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

	}
	public int codetime = 0;
	/**
	 * Counts down once per second from seconds, and 0 sends nothing. With 60, broadcasts carry 59,
	 * 58, ..., 0, and then the chain stops.
	 */
	public void initCodeTimer(int seconds)
	{
		codetime = seconds;
		// The first tick runs as soon as the main thread is free; each later tick is delayed 1000
		// ms through codeHandler.
		instance().getAppHandler().post(codeRun);
		
	}
	/**
	 * 验证码的时间
	 */
	public Runnable codeRun = new Runnable() {
		public void run() {
				// Once the count has reached 0, this check sends no broadcast and posts nothing
				// further.
				if(codetime == 0)
					return;
				codetime--;
				Intent it = new Intent(ACTION_CODE_TIMER);
				it.putExtra(KEY_TIMER, codetime);
				sendBroadcast(it);
				codeHandler.postDelayed(codeRun, 1000);
			}

	};
	/**
	 * Bound to the looper of the thread that constructs GApp; the delayed countdown ticks run
	 * there.
	 */
	Handler codeHandler = new Handler() {
	};
	
	private String TAG = "Gapp";
	private final int NOTIFICATIONID = 7890;
	public void setupNotification(Context context) {
		Log.d(TAG, "Setting up the notification");
		Log.d(TAG, "Notication setup done");
	}

	public void clearNotification(Context context) {
		Log.d(TAG, "Clearing the notifications");
		// cancelAll removes every notification this app has posted, not just one id.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Log.d(TAG, "Cleared notification");
	}
	public void synCookies(String[] cookies) { 
		// A null array does nothing; each entry is a cookie string set on the fixed host, and sync
		// then writes them to storage.
		if(cookies!=null)
		{
			CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
			
				
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			for(int i=0;i<cookies.length;i++)
			{

				LogUtil.show("cookie set");
			cookieManager.setCookie("api.example", cookies[i]);
			}
			syncManager.sync();
		}
    
	}
	public void cleanCookies()
	{
		
		CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
		
			
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes WebView cookies for every host, not only the one synCookies writes.
		cookieManager.removeAllCookie();
		syncManager.sync();
			
	}
	/**
	 * 注册广播
	 * @param context
	 * @param br
	 */
	public void registerDownLoadCompleteReceiver(Context context,
			BroadcastReceiver br) {
		IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered on the application context, not the context passed in, so the receiver
		// outlives any Activity and must be unregistered through the application context.
		getApplicationContext().registerReceiver(br,
				iFilter);
	}
	
	
}
