/*
 * Hosts four tabs as fragments in one container and, at start, shows the version prompt, registers
 * for push and starts location updates. A tab click goes through TabClick to showFragment(View),
 * which lets the index and more tabs through but sends the user to LoginActivity for the others
 * when not logged in. Allowed clicks reach the private showFragment, which hides every other tab
 * and then shows the existing fragment or creates one from mTabMap. onActivityResult and onResume
 * use mLastClickView, mCurrClickView and needLogin to finish a click that was held back for login.
 * Location fixes and login results are written to preferences.
 */
package cn.pelledor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.base.AppManager;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.UserParser;
import cn.pelledor.ui.IndexFragment;
import cn.pelledor.ui.common.VersionOption;
import cn.pelledor.ui.favorite.FavoriteFragment;
import cn.pelledor.ui.more.MoreFragment;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.ui.my.MyFragment;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.cache.CacheManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class MainActivity extends BaseActivity implements UICallBack {
	/**
	 * Starting tab from the "flag" extra: 1 index, 2 my, 3 favorite, 4 more; any other value falls
	 * back to the index tab.
	 */
	private int index = 1;
	private String TAG = "mainActivity";

	private TextView indexTv;
	private TextView myTv;
	private TextView favoriteTv;
	private TextView moreTv;

	public static final String TAB_INDEX = "index";
	public static final String TAB_MY = "my";
	public static final String TAB_FAVORITE = "favorite";
	public static final String TAB_MORE = "more";
    /**
     * Maps each tab tag to the fragment class built the first time that tab opens. It is static
     * and refilled in initView with the same four keys.
     */
    public static HashMap<String, Class<? extends BaseFragment>> mTabMap = new HashMap<String, Class<? extends BaseFragment>>();
	/**
	 * Every tag the private showFragment hides when it switches to another tab.
	 */
	private static String[] tags = { TAB_INDEX, TAB_MY, TAB_FAVORITE, TAB_MORE };

    /**
     * Holds the last fragment shown; onResume reads its tag to decide whether to ask for login.
     */
    Fragment fragment ;
    FragmentTransaction fragmentTransaction ;
    
	public View mCurrClickView;
	public View mLastClickView;
	
    private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		VersionOption.showVersion(MainActivity.this, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});
	}

	private void initView() {
		Intent intent = getIntent();
		if (intent != null) {
			// Set only by startMainActivity(Context, int); the other starters leave it at 1.
			index = intent.getIntExtra("flag", 1);
		}
		indexTv = (TextView) findViewById(R.id.tab_index);
		indexTv.setOnClickListener(new TabClick(TAB_INDEX));
		myTv = (TextView) findViewById(R.id.tab_my);
		myTv.setOnClickListener(new TabClick(TAB_MY));
		favoriteTv = (TextView) findViewById(R.id.tab_favorite);
		favoriteTv.setOnClickListener(new TabClick(TAB_FAVORITE));

		moreTv = (TextView) findViewById(R.id.tab_more);
		moreTv.setOnClickListener(new TabClick(TAB_MORE));

		mTabMap.put(TAB_INDEX, IndexFragment.class);
		mTabMap.put(TAB_MY, MyFragment.class);
		mTabMap.put(TAB_FAVORITE, FavoriteFragment.class);
		mTabMap.put(TAB_MORE, MoreFragment.class);
		// The start tab still goes through the login gate, so flag 3 without a login opens
		// LoginActivity rather than the favorite tab.
		switch (index) {
		case 1:
			showFragment(findViewById(R.id.tab_index));
			break;
		case 2:
			showFragment(findViewById(R.id.tab_my));
			break;
		case 3:
			showFragment(findViewById(R.id.tab_favorite));
			break;
		case 4:
			showFragment(findViewById(R.id.tab_more));
			break;
		default:
			showFragment(findViewById(R.id.tab_index));

		}
		init();
		initXGPush();
        
        // TabClick.onClick calls registerApp on this instance, so it must be set before the first
        // tab click.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    
	}

	private void initXGPush() {
		XGPushManager.registerPush(getApplicationContext(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						// On success the push token is stored under "dev", which loginByToken
						// sends with the saved user token.
						LogUtil.show("+++ register push sucess. token:" + data);
						PrefManager.setPrefString("dev", String.valueOf(data));
						CacheManager.getRegisterInfo(getApplicationContext());
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						LogUtil.show("+++ register push fail. token:" + data
								+ ", errCode:" + errCode + ",msg:" + msg);
					}
				});
	}

	/**
	 * Keeps only one tab view selected by clearing the previous one first.
	 */
	private void updateClickView(View v) {
		if (mCurrClickView != null) {
			mCurrClickView.setSelected(false);
		}
		v.setSelected(true);
		mCurrClickView = v;
	}

	/**
	 * The clicked view's tag must be one of the mTabMap keys, since it becomes the fragment tag.
	 */
	public void showFragment(View v) {
		if (v == findViewById(R.id.tab_index)
				|| v == findViewById(R.id.tab_more) || GApp.instance().isLogin()) {
			updateClickView(v);
			showFragmentByTag((String) v.getTag());
		} else {
		    // The held-back view is replayed by onActivityResult after a successful login. The
		    // selection is not moved, so mCurrClickView stays on the previous tab.
		    mLastClickView = v;
            // 33 is the request code onActivityResult waits for.
            LoginActivity.startLoginActivity(this, 33);
		}
	}

	public void showFragmentByTag(String tag) {
		addFragment(tag, null);
	}

	public void addFragment(String tag, Bundle data) {
        showFragment(tag, data, R.id.tab_frament_container, Boolean.TRUE);
    }
    
	/**
	 * When hideOthers is true, every other tab is hidden in the same transaction before this one is
	 * shown or added.
	 */
	private void showFragment(String tag, Bundle data, int containerId, boolean hideOthers) {
		LogUtil.show(TAG, "tag=" + tag);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragment = fragmentManager.findFragmentByTag(tag);
		
        fragmentTransaction = fragmentManager.beginTransaction();
		if (hideOthers) {
			for (String oldTag : tags) {
				if (!oldTag.equals(tag)) {
					Fragment oldfragment = fragmentManager
							.findFragmentByTag(oldTag);
					if (oldfragment != null) {
						fragmentTransaction.hide(oldfragment);
					}
				}
			}
		}
        // The first visit to a tag builds its fragment through the no-argument constructor; later
        // visits show the same instance, so its state is kept between switches.
        if (fragment == null) {
			LogUtil.show(TAG, "fragment=null");
            Class<? extends Fragment> fragmentClass = mTabMap.get(tag);
			try {
				fragment = fragmentClass.newInstance();
            } catch (Exception e) {
				e.printStackTrace();
            }
            if (fragment != null) {
				LogUtil.show(TAG, "new fragment !=null");
                // Null on the path from addFragment.
                fragment.setArguments(data);
				fragmentTransaction.add(containerId, fragment, tag);
            } else {
				LogUtil.show(TAG, "new fragment null");
            }
        } else {
        	fragmentTransaction.show(fragment);
			LogUtil.show(
					TAG,
					"fragment show isAdd=" + fragment.isAdded()
							+ ",hidden" + fragment.isHidden() + ",tag="
							+ fragment.getTag());
        }
        
		if (fragment != null) {
			fragment.setUserVisibleHint(true);
        }
		// Allows the commit after the state has been saved, for example when called from
		// onActivityResult; the change can then be lost if the activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Time of the last back press that did not exit.
	 */
	long current = 0;

	@Override
	public void onBackPressed() {

		// Exits only on a second press within 1500 ms. A press at 10000 then 11200 exits (1200
		// ms); at 11600 it toasts again and restarts the window.
		if (System.currentTimeMillis() - current <= 1500) {
			AppManager.getAppManager().appExit();
			System.exit(0);
		} else {
			current = System.currentTimeMillis();
			ToastUtil.showCenter("再单击一次退出");
		}
	}

	public static void startMainActivity(Context mContext) {
		Intent intent = new Intent(mContext, MainActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Same intent as startMainActivity(Context): no flag, so the index tab opens.
	 */
	public static void startMainActivityOnly(Context mContext) {
		Intent intent = new Intent(mContext, MainActivity.class);
		mContext.startActivity(intent);
	}

	public static void startMainActivity(Context mContext, int flag) {
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("flag", flag);
		mContext.startActivity(intent);
	}

	/**
	 * onClick uses the clicked view's own tag, not tabTag, to pick the fragment.
	 */
	public class TabClick implements View.OnClickListener {
		String tabTag = TAB_INDEX;

		public TabClick(String tag) {
			this.tabTag = tag;
		}

		@Override
		public void onClick(View v) {
		    api.registerApp("YOUR_WX_APP_ID");
			showFragment(v);
		}
	}

	@Override
	public void onCancel(int arg0) {
	}

	@Override
	public void onSuccessful(ResultData rd, int arg1, int token) {
		switch (token) {
		case 23:
			dismissDialog();
			// On success the user info is set and the name and token are kept for the next start.
			if (rd != null && rd.isSuccess()) {
				UserParser up = (UserParser) rd.inflater();
				up.parser(rd.getDataStr());
				EUserinfo info = up.info;
				if (info != null) {
					GApp.instance().setUserInfo(info);
					PrefManager.setPrefString("last_name",
							info.uname);
					PrefManager.setPrefString("utoken",
							info.token);
				}
			} else {
				// Clearing the token makes loginByToken skip the request until a new login saves
				// one.
				PrefManager.setPrefString("utoken", "");

				// Shows the server message only if it is present and non-empty.
				if (rd != null && rd.messageDes != null && !""
						.equals(rd.messageDes)) {
					ToastUtil.showShort(rd.messageDes);
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onNetError(int arg0, String arg1, int arg2) {
	}

    LocationClient mLocationClient ;
    MyLocationListener myListener ;
    
	/**
	 * Clears the stored city so readers see it empty until a fix names one.
	 */
	private void init() {
        
        PrefManager.setPrefString(Global.KEY_CURRENT_CITY, "");
        mLocationClient = new LocationClient(getApplicationContext());
        myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);
        setLocationOption();
        if(!isLocation){
            mLocationClient.start();
        }
	}

    private  void setLocationOption(){
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        // Asks for a fix every 5000 ms until the listener stops the client on a fix that has a
        // city. Coordinates come back as bd09ll and are stored in that form.
        option.setScanSpan(5000);
        mLocationClient.setLocOption(option);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client may already have been stopped by the listener.
        mLocationClient.stop();
    }
    
    private boolean isLocation = false;

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            } else if (location != null) {
				String city = location.getCity();
				if (city != null && !"".equals(city)) {
					// The city is saved and the client stops once a city is known. Latitude and
					// longitude are still saved for every fix, with or without a city.
					PrefManager.setPrefString(Global.KEY_CURRENT_CITY, city);
					isLocation = true;
                    mLocationClient.stop();
                }
                PrefManager.setPrefString(Global.KEY_CURRENT_LAT, String.valueOf(location.getLatitude()));
                PrefManager.setPrefString(Global.KEY_CURRENT_LNG, String.valueOf(location.getLongitude()));
            }

        }

        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

	/**
	 * Controls whether onResume may open the login screen and which tab shows after a cancelled
	 * login. It is never set back to true.
	 */
	public boolean needLogin = true ;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 33 is acted on; the login started by onResume with 34 returns here without
		// effect.
		if (requestCode == 33) {
            if(resultCode == android.app.Activity.RESULT_OK){
            	// The user is now logged in, so replaying the held click passes the gate in
            	// showFragment.
            	needLogin = false ;
                if (mLastClickView != null) {
                    showFragment(mLastClickView);
                } else {
                    showFragment(findViewById(R.id.tab_index));
                }
                mLastClickView = null;
            }else{
            	mLastClickView = null ;
                if(mCurrClickView != null){
                	// A cancelled login reshows the tab that was selected before the blocked
                	// click. Once needLogin is false, it falls back to the index tab.
                	if(needLogin){
                		showFragment(mCurrClickView);	
                	}else{
                		showFragment(findViewById(R.id.tab_index));
                	}
                    
                }else{
                    showFragment(findViewById(R.id.tab_index));
                }
            }
        }
    
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		if(fragment != null){
			// Asks once for login when the visible tab is my or favorite and the user is logged
			// out. Clearing needLogin stops this from repeating on every resume.
			if(!GApp.instance().isLogin() && (fragment.getTag().equals(TAB_MY) || fragment.getTag().equals(TAB_FAVORITE) ) && needLogin ){
				LoginActivity.startLoginActivity(this, 34);
				needLogin = false ;
			}
		}
	}
	
	/**
	 * Runs only with a saved, non-empty token; the reply reaches onSuccessful with token 23.
	 */
	private void loginByToken(){
		if(!GApp.instance().isLogin()){
			String token = PrefManager.getPrefString("utoken", "");
			if (token != null && !"".equals(token)) {
				String dev = PrefManager.getPrefString("dev", "");
				GApp.instance().getWtHttpManager()
				        .loginbyToken(this, token, dev, 23);
			}
		}
	}
}
