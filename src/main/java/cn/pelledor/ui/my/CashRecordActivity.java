/*
 * Hosts the two CashFragment tabs of the withdrawal record screen in one container. Clicking a tab
 * view marks it selected, remembers it and shows the fragment whose tag is the view's tag.
 * Fragments are looked up by tag in the FragmentManager, so the ones it restores after recreation
 * are reused rather than added twice. Only the tag strings in tags take part in hiding.
 */
package cn.pelledor.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;

/**
 * Withdrawal records: two CashFragment tabs, "doing" (in progress) and "his" (history). The tab
 * views carry their tag as the view tag, which is also the fragment's "type" argument.
 */
public class CashRecordActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAB_DOING = "doing";
	public static final String TAB_HIS = "his";
	/**
	 * Must match the view tags of the two tab views; a fragment with any other tag is never
	 * hidden.
	 */
	private static String[] tags = { TAB_DOING, TAB_HIS };
	private View mCurrClickView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_record);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.include_title)).setText("提现记录");
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);

		View doingTv = findViewById(R.id.tv_select_doing);
		View historyTv = findViewById(R.id.tv_select_history);
		doingTv.setOnClickListener(this);
		historyTv.setOnClickListener(this);
		// The in-progress tab is selected first on every onCreate.
		showFragment(doingTv);
	}

	public static void startActivity(Context c) {
		Intent it = new Intent(c, CashRecordActivity.class);
		c.startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			finish();
			break;
		case R.id.tv_select_doing:
		case R.id.tv_select_history:
			showFragment(v);
			break;
		default:
			break;
		}
	}

	private void showFragment(View v) {
		// Only one tab view stays selected; the previous one is unselected first.
		if (mCurrClickView != null) {
			mCurrClickView.setSelected(false);
		}
		v.setSelected(true);
		mCurrClickView = v;
		// The view's tag decides which fragment is shown, so a tab view without a tag gives a null
		// tag here.
		showFragment((String) v.getTag());
	}

	/**
	 * Each tab's fragment is created once, found again by its tag, and only shown or hidden.
	 */
	private void showFragment(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (String t : tags) {
			Fragment old = fm.findFragmentByTag(t);
			// Every other tab's fragment that exists is hidden in the same transaction.
			if (!t.equals(tag) && old != null) {
				ft.hide(old);
			}
		}
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new CashFragment();
			Bundle data = new Bundle();
			// The tag is also handed to the fragment as its "type" argument.
			data.putString("type", tag);
			fragment.setArguments(data);
			ft.add(R.id.fragment_orders, fragment, tag);
		} else {
			ft.show(fragment);
		}
		// Committing this way does not throw after state has been saved; such a change may then be
		// lost.
		ft.commitAllowingStateLoss();
	}
}
