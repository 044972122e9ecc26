/*
 * Shows the account's transactions in a pull-to-refresh list, fetched page by page over HTTP.
 * Pulling down sets pageIndex to 1 and pulling up increments it, and both then call httpGet. The
 * reply arrives through the UICallBack methods, which stop the matching list indicator and then
 * replace or append rows in accountingList before notifying the adapter. pageIndex is shared
 * state: the callbacks read it to choose first-page or later-page handling. An empty first page
 * shows the no-data view, while a failed first page shows a tappable error view that retries the
 * load; a server code of -2 opens login under request 33.
 */
package cn.pelledor.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.MainActivity;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.Accounting;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.AccountingParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PaymentsActivity extends BaseActivity implements UICallBack,
		View.OnClickListener {

	/**
	 * Backing rows for PayMentAdapter; cleared only when a non-empty first page arrives, so a
	 * refresh that returns nothing leaves the old rows in the list.
	 */
	ArrayList<Accounting> accountingList = new ArrayList<Accounting>();
	PullToRefreshListView lv;
	PayMentAdapter adapter;
	/**
	 * A page shorter than this is taken as the last page and turns off pull-to-load-more.
	 */
	private int pageSize = 15;
	/**
	 * 1-based page number sent with each request; the callbacks compare it against 1 to tell a
	 * refresh from a load-more.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payments);
		init();
	}

	private void init() {
		findViewById(R.id.include_back).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("\u4f59\u989d\u6536\u652f\u660e\u7ec6");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		lv = (PullToRefreshListView) findViewById(R.id.payment_list);
		adapter = new PayMentAdapter();
		lv.setAdapter(adapter);
		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Back to page 1 so that onSuccessful replaces the rows instead of appending to
				// them.
				pageIndex = 1;
				httpGet();

			}

			@Override
			public void onLoadMore() {
				// Raised before the request; if the reply fails, the callbacks lower it again so
				// the next load-more asks for the same page.
				pageIndex++;
				httpGet();
			}
		});
		lv.startRefreshing();
	}

	private void httpGet() {

		// TOKEN_GET_CASH tags the request so that onSuccessful's switch can route the reply.
		GApp.instance().getWtHttpManager()
				.getAccounting(this, pageSize, pageIndex, TOKEN_GET_CASH);
	}

	private final static int TOKEN_GET_CASH = 0;

	public class PayMentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accountingList.size();
		}

		@Override
		public Object getItem(int position) {
			return accountingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// The holder is stored as the row view's tag, so a recycled view skips the inflate and
			// lookup calls.
			TempPay temp = null;
			if (null != convertView && convertView.getTag() != null)
				temp = (TempPay) convertView.getTag();
			else {
				convertView = LayoutInflater.from(PaymentsActivity.this)
						.inflate(R.layout.item_payment, null);
				temp = new TempPay();
				temp.prePayTv = (TextView) convertView
						.findViewById(R.id.item_start_ord);
				temp.nextPayTv = (TextView) convertView
						.findViewById(R.id.item_end_ord);
				temp.payMoneyTv = (TextView) convertView
						.findViewById(R.id.item_payment_ord);
				temp.payTypeTv = (TextView) convertView
						.findViewById(R.id.item_type_ord);
				temp.payDateTv = (TextView) convertView
						.findViewById(R.id.item_ord_date);
				convertView.setTag(temp);
			}

			// "##.##" keeps at most two decimals and drops trailing zeros, so 3.456 prints as
			// 3.46, 12.50 as 12.5 and 3.0 as 3.
			DecimalFormat df = new DecimalFormat("##.##");
			String ordMoney = "\u4ea4\u6613\u989d\uff1a";
			String ordMoney1 = ordMoney
					+ df.format(accountingList.get(pos).amount);
			SpannableString sbmoney = new SpannableString(ordMoney1);
			// The color span runs from the end of the label to the end of the string, so only the
			// formatted amount is colored.
			sbmoney.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.color_orange)), ordMoney.length(), ordMoney1
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			temp.payMoneyTv.setText(sbmoney);

			temp.payTypeTv.setText("\u7c7b\u578b\uff1a" + accountingList.get(pos).ordType);

			// The server time separates the date from the clock time with a "T"; this replaces it
			// with a space for display.
			String date = accountingList.get(pos).time.replace("T", " ");
			temp.payDateTv.setText("\u65f6\u95f4\uff1a" + date);

			String preStr = "\u4ea4\u6613\u524d\uff1a";
			String preStr1 = preStr + accountingList.get(pos).begin;
			temp.prePayTv.setText(new SpannableString(preStr1));

			String nextStr = "\u4ea4\u6613\u540e\uff1a" + accountingList.get(pos).end;
			temp.nextPayTv.setText(new SpannableString(nextStr));
			return convertView;
		}
	}

	public class TempPay {
		public TextView prePayTv;
		public TextView nextPayTv;
		public TextView payMoneyTv;
		public TextView payTypeTv;
		public TextView payDateTv;
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(final ResultData resultData, int taskId, int token) {
		if (lv != null) {
			// pageIndex still holds the page that was requested, so it tells which indicator to
			// stop.
			if (pageIndex == 1) {
				lv.stopRefresh();
			} else {
				lv.stopLoadMore();
			}
		}
		switch (token) {

		case TOKEN_GET_CASH:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					AccountingParser parser = (AccountingParser) resultData
							.inflater();
					ArrayList<Accounting> accountings = parser.accountings;
					if (accountings != null && accountings.size() > 0) {
						if (pageIndex == 1) {
							accountingList.clear();
						}
						// With pageSize 15, a page of 15 rows keeps load-more on, while a page of
						// 9 turns it off.
						if (accountings.size() < pageSize) {
							lv.setPullLoadEnable(false);
						} else {
							lv.setPullLoadEnable(true);
						}
						accountingList.addAll(accountings);
						adapter.notifyDataSetChanged();

					} else {
						// An empty later page keeps pageIndex at its raised value and relies on
						// disabling load-more to stop further requests.
						if (pageIndex == 1) {
							showNodata();
						}else{
							ToastUtil.showShort("\u6ca1\u6709\u66f4\u591a\u4e86\uff01");
							lv.setPullLoadEnable(false);
						}
					}
				} else {
					// As with a network error, only a failed first page swaps to the error view; a
					// failed later page keeps the rows and is asked for again on the next load-more.
					if (pageIndex == 1) {
						showError();
					} else {
						pageIndex--;
					}
					if (resultData != null) {
						ToastUtil.showShort(resultData.messageDes);
					}
					// Code -2 sends the user to login with request code 33, and onActivityResult
					// acts on the outcome.
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this, 33);
					}
				}
			}
			break;
		}

	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		if (lv != null) {
			// Only a failed first page swaps to the error view. A failed later page keeps the
			// loaded rows visible and is asked for again on the next load-more.
			if (pageIndex == 1) {
				lv.stopRefresh();
				showError();
			} else {
				lv.stopLoadMore();
				pageIndex--;
			}
		}
		ToastUtil.showShort("\u6ca1\u6709\u6570\u636e\uff01");
	}

	/**
	 * showNodata, showContent and showError each leave exactly one of the list, error layout and
	 * no-data view visible.
	 */
	private void showNodata() {
		lv.setVisibility(View.GONE);
		findViewById(R.id.include_network_layout).setVisibility(View.GONE);
		findViewById(R.id.include_view_nodata).setVisibility(View.VISIBLE);
	}

	private void showContent() {
		lv.setVisibility(View.VISIBLE);
		findViewById(R.id.include_network_layout).setVisibility(View.GONE);
		findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
	}

	private void showError() {
		lv.setVisibility(View.GONE);
		findViewById(R.id.include_network_layout).setVisibility(View.VISIBLE);
		// A tap on the error layout reaches onClick, which restores the list and refreshes from
		// page 1.
		findViewById(R.id.include_network_layout).setOnClickListener(this);
		findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.include_back:
			this.finish();
			break;
		case R.id.include_network_layout:
			showContent();
			lv.startRefreshing();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 33 is the login request code; a successful login reloads the list, and any other result
		// leaves for the main screen.
		if (requestCode == 33) {
			if (resultCode == RESULT_OK) {
				showContent();
				if (lv != null) {
					lv.startRefreshing();
				}
			} else {
				MainActivity.startMainActivity(this);
			}
		}
	}

	/**
	 * Launches this screen as a plain activity, without waiting for a result.
	 */
	public static void startActivity(Context c) {
		Intent it = new Intent(c, PaymentsActivity.class);
		c.startActivity(it);
	}

}
