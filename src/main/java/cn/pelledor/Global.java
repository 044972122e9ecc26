/*
 * Holds app-wide constants and shared values: storage paths under a hidden directory on external
 * storage, preference file and key names, timeouts, and the screen size that GApp fills in. Static
 * initialisers run in textual order, so the first static block runs after the path fields above it
 * and creates each directory once, when the class loads.
 */
package cn.pelledor;

import android.os.Environment;

import java.io.File;

public class Global {
	
	public final static boolean DEBUG_TOAST = false;
	public static String APP_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/.evcharge";
	public static String LOG_DIR = APP_DIR + "/log";
	public static String DATA_CACHE_DIR = APP_DIR + "/cacheData";
	public static String DATA_AD_DIR = APP_DIR + "/ad";
	public static final String PHOTO_PATH = APP_DIR + "/photo";
	
	static {

		try {
			// mkdirs reports failure by returning false, which is ignored here; the catch covers
			// only thrown exceptions.
			new File(APP_DIR).mkdirs();
			new File(LOG_DIR).mkdirs();
			new File(DATA_AD_DIR).mkdirs();
			new File(DATA_CACHE_DIR).mkdirs();
			new File(PHOTO_PATH).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final static String PREF_KEY_IS_OPEN_SELECT_STYLE_VIEW = "pref.is.open.select.style.view";//是否打开选择展示方式界面
	public final static String PREFERENCES_FILE_SYSTEM = "system";
	public static final String USER_PREFERENCE_CITYID = "cityid";
	public static final String USER_PREFERENCE_CITYNAME = "city_name";
	public static final String USER_PREFERENCE_TOKEN = "utoken";
	public static final String USER_PREFERENCE_VERSION = "version";
	public static final String USER_PREFERENCE_CHARGE_NOTIFY = "notify";
	public static final String USER_PREFERENCE_LAST_NAME = "last_name";
	//返回超时时间
	public static int TIMEOUT = 121;
	/**
	 * Zero until GApp.onCreate sets them, with width as the shorter side.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static int TIMEOUT_REFRESH = 30 * 1000;
	
	public static String KEY_LOCAL_UPLOAD;
	public static String KEY_LOCAL_FAVORITE;
	public static String KEY_CURRENT_CITY;//当前定位城市
	public static String KEY_CURRENT_LNG;//当前定位城市中心点经度
	public static String KEY_CURRENT_LAT;//当前定位城市中心点纬度

	static {
		KEY_LOCAL_UPLOAD = "key.local.upload";
		KEY_LOCAL_FAVORITE = "key.local.favorite";
		KEY_CURRENT_CITY = "key.local.currentcity";
		KEY_CURRENT_LNG = "key.local.currentlng";
		KEY_CURRENT_LAT = "key.local.currentlat";
	}
}
