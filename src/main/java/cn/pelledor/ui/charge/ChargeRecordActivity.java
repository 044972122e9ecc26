/*
 * Shows charge records on two tabs, "near" and "pre". Each tab holds its own OrderFragment inside
 * one container, found by its tab name through the fragment manager. A tab's fragment is created
 * the first time the tab is chosen, with a "type" argument that tells the tabs apart, and shown
 * again on later picks while the other tab is hidden. Tab clicks go through showFragment(View),
 * which marks the clicked view selected and uses that view's tag as the tab name.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.MainActivity;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.util.LogUtil;

import java.util.HashMap;

public class ChargeRecordActivity extends BaseActivity implements
		View.OnClickListener {
	private int type = 2;
	private String TAG = "record";
	OrderFragment nearFragment;
	OrderFragment preFragment;
	/**
	 * Static and shared across instances; both tab names map to OrderFragment, and init puts the
	 * same entries again each time.
	 */
	public static HashMap<String, Class<? extends BaseFragment>> mTabMap 
	= new HashMap<String, Class<? extends BaseFragment>>();

	public static final String TAB_PRE = "pre";
	public static final String TAB_NEAR = "near";
	/**
	 * Used to hide every tab's fragment except the one being shown.
	 */
	private static String[] tags = { TAB_NEAR, TAB_PRE };
	TextView preTagTv, nextTagTv;
	public View mCurrClickView;
	Fragment fragment;
	FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.include_title)).setText("充电记录");
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);

		preTagTv = (TextView) findViewById(R.id.tv_select_pre);
		nextTagTv = (TextView) findViewById(R.id.tv_select_next);

		preTagTv.setOnClickListener(new TabClick(TAB_PRE));
		nextTagTv.setOnClickListener(new TabClick(TAB_NEAR));
		// The near tab is the default; showFragment below also records it as the current view.
		nextTagTv.setSelected(true);

		mTabMap.put(TAB_NEAR, OrderFragment.class);
		mTabMap.put(TAB_PRE, OrderFragment.class);
		showFragment(nextTagTv);
	}

	public static void startChargeRecord(Activity activity) {
		Intent intent = new Intent(activity, ChargeRecordActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	public class TabClick implements View.OnClickListener {
		String indexTag = TAB_NEAR;

		public TabClick(String tag) {
			indexTag = tag;
		}

		@Override
		public void onClick(View v) {
			showFragment(v);
		}
	}

	private void updateClickView(View v) {
		// Deselects only the previous view, so at most one tab looks selected.
		if (mCurrClickView != null) {
			mCurrClickView.setSelected(false);
		}
		v.setSelected(true);
		mCurrClickView = v;
	}

	private void showFragment(View v) {
		updateClickView(v);
		// The view's tag must equal TAB_NEAR or TAB_PRE. Any other tag finds no class in mTabMap,
		// and the failed newInstance is caught, so nothing is added.
		showFragmentByTag((String) v.getTag());
	}

	public void showFragmentByTag(String tag) {
		addFragment(tag, null);
	}

	public void addFragment(String tag, Bundle data) {
		showFragment(tag, data, R.id.fragment_orders, true);
	}

	private void showFragment(String tag, Bundle data, int viewContainer,
			boolean hideBehind) {
		LogUtil.show(TAG, "tag=" + tag);
		FragmentManager mFragmentManager = getSupportFragmentManager();
		fragment = mFragmentManager.findFragmentByTag(tag);
		fragmentTransaction = mFragmentManager.beginTransaction();

		if (hideBehind) {
			for (String t : tags) {
				if (!t.equals(tag)) {
					Fragment oldfragment = mFragmentManager.findFragmentByTag(t);
					if (oldfragment != null) {
						fragmentTransaction.hide(oldfragment);
					}
				}
			}
		}
		if (fragment == null) {
			LogUtil.show(TAG, "fragment=null");
			// A missing map entry makes newInstance throw, which the catch below absorbs and logs.
			Class<? extends Fragment> cl = mTabMap.get(tag);
			try {
				fragment = cl.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (fragment != null) {
				LogUtil.show(TAG, "new fragment !=null");
				if (data == null){
					data = new Bundle();
				}
				// Only this argument differs between the two tabs, since both use the same
				// fragment class.
				if (TAB_PRE.equals(tag)) {
					data.putInt("type", OrderFragment.TYPE_PRE);
				} else {
					data.putInt("type", OrderFragment.TYPE_NEAR);
				}
				fragment.setArguments(data);
				fragmentTransaction.add(viewContainer, fragment, tag);
			} else {
				LogUtil.show(TAG, "new fragment null");
			}
		}else{
			fragmentTransaction.show(fragment);
			LogUtil.show(TAG, "fragment show isAdd="+fragment.isAdded()+",hidden"
					+fragment.isHidden()+",tag="+fragment.getTag());
		}
		if (fragment != null) {
			fragment.setUserVisibleHint(true);
		}
		// Allows the commit even after the activity's state has been saved, at the cost of losing
		// the change if the state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// For request code 55, any result other than RESULT_OK sends the user to the main screen.
		if (requestCode == 55) {
			if (resultCode != RESULT_OK) {
				MainActivity.startMainActivity(this);
			}
		}
	}
}
