/*
 * Shows the user's recharge records as a paged pull-to-refresh list. A pull resets pageIndex to 1
 * and a load-more raises it; both call httpGet, and the reply comes back through onSuccessful or
 * onNetError tagged with TOKEN_GET_PAY_RECORD. Those callbacks read pageIndex to choose which
 * spinner to stop, whether to replace or append rows in payRecordInfos, and which of the list,
 * no-data or network-error views to show. PayRecordAdapter reads payRecordInfos directly, so rows
 * change only just before notifyDataSetChanged.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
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
import cn.pelledor.entry.PayRecordInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.PayRecordParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

public class PayRecordActivity extends BaseActivity implements
		UICallBack, View.OnClickListener {
	PullToRefreshListView lv;
	/**
	 * Backing list for the adapter; a first-page reply clears it and later pages are appended to
	 * it.
	 */
	ArrayList<PayRecordInfo> payRecordInfos = new ArrayList<PayRecordInfo>();
	PayRecordAdapter adapter;
	private static final int TOKEN_GET_PAY_RECORD = 38;
	/**
	 * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
	 */
	private int pageSize = 15;
	/**
	 * 1-based page number, read again when the reply arrives to tell a refresh from a load-more.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payrecord);
		initView();
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("充值记录");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		lv = (PullToRefreshListView) findViewById(R.id.payrcorde_list);

		adapter = new PayRecordAdapter();
		lv.setAdapter(adapter);
		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pageIndex = 1;
				httpGet();
			}

			@Override
			public void onLoadMore() {
				pageIndex++;
				httpGet();
			}
		});
		// Puts the list into its refreshing state on open; the same call restarts loading after
		// the error view is tapped or login succeeds.
		lv.startRefreshing();
	}

	/**
	 * The reply arrives later through this activity's UICallBack methods, matched by
	 * TOKEN_GET_PAY_RECORD.
	 */
	private void httpGet() {
		GApp.instance().getWtHttpManager()
				.getRecharge(this, pageSize, pageIndex, TOKEN_GET_PAY_RECORD);
	}

	public static void startPayRecordActivity(Context context) {
		Intent intent = new Intent(context, PayRecordActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_back:
			finish();
			break;
		// This listener is attached to the error view in showError; tapping it restores the list
		// and loads again.
		case R.id.include_network_layout:
			showContent();
			lv.startRefreshing();
			break;
		}
	}

	@Override
	public void onCancel(int token) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		if (lv != null) {
			// Stops the spinner before looking at the reply, so it ends even when the reply is a
			// failure or null.
			if (pageIndex == 1) {
				lv.stopRefresh();
			} else {
				lv.stopLoadMore();
			}
		}
		switch (token) {
		case TOKEN_GET_PAY_RECORD:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					PayRecordParser ep = (PayRecordParser) resultData
							.inflater();
					ArrayList<PayRecordInfo> payrecords = ep.recordInfos;
					if (payrecords != null && payrecords.size() > 0) {
						if (pageIndex == 1) {
							payRecordInfos.clear();
						}
						// With pageSize 15, a page of 15 rows leaves load-more on; a page of 9
						// rows turns it off.
						if (payrecords.size() < pageSize) {
							lv.setPullLoadEnable(false);
						} else {
							lv.setPullLoadEnable(true);
						}
						payRecordInfos.addAll(payrecords);
						adapter.notifyDataSetChanged();
					} else {
						// An empty first page switches to the no-data view; an empty later page
						// only turns load-more off.
						if (pageIndex == 1) {
							showNodata();
						} else {
							ToastUtil.showShort("没有更多了！");
							lv.setPullLoadEnable(false);
						}
					}
				} else {
					// Only a failed first page swaps to the error view; a failed later page keeps
					// the rows and is asked for again on the next load-more.
					if (pageIndex == 1) {
						this.showError();
					} else {
						pageIndex--;
					}
					if (resultData != null) {
						ToastUtil.showShort(resultData.messageDes);
					}
					// Code -2 opens login with request code 33; the outcome is handled in
					// onActivityResult.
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
			if (pageIndex == 1) {
				lv.stopRefresh();
				this.showError();
			} else {
				lv.stopLoadMore();
				// Undoes the load-more increment, as the failed-reply branch of onSuccessful does.
				pageIndex--;
			}
		}
		ToastUtil.showShort("没有数据！");
	}

	/**
	 * showNodata, showContent and showError each set all three views, so exactly one of list,
	 * error view and no-data view is visible after any of them.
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
		findViewById(R.id.include_network_layout).setOnClickListener(this);
		findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login started from onSuccessful: on success the list is shown and loaded again, any
		// other result leaves for the main activity.
		if (requestCode == 33) {
			if (resultCode == Activity.RESULT_OK) {
				showContent();
				if (lv != null) {
					lv.startRefreshing();
				}
			} else {
				MainActivity.startMainActivity(this);
			}
		}
	}

	public class PayRecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return payRecordInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return payRecordInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TempPay tp;
			// A recycled row carries its TempPay in the tag; a row without one is inflated and
			// gets a new holder.
			if (convertView != null && convertView.getTag() != null) {
				tp = (TempPay) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(PayRecordActivity.this)
						.inflate(R.layout.item_payrecord, null);
				tp = new TempPay();
				tp.preTypeTv = (TextView) convertView
						.findViewById(R.id.item_start_ord);
				tp.statusPayTv = (TextView) convertView
						.findViewById(R.id.item_end_ord);
				tp.payNoTv = (TextView) convertView
						.findViewById(R.id.item_payment_ord);
				tp.payAmountTv = (TextView) convertView
						.findViewById(R.id.item_type_ord);
				tp.payDateTv = (TextView) convertView
						.findViewById(R.id.item_ord_date);
				convertView.setTag(tp);
			}

			// Both colors are set again on every bind; the spans below then color only the value
			// part.
			tp.payNoTv.setTextColor(getResources().getColor(
					R.color.color_main_tab_text_dreep));
			tp.payAmountTv.setTextColor(getResources().getColor(
					R.color.color_main_tab_text_dreep));

			String payNoLabel = "支付号：";
			String payNoText = payNoLabel + payRecordInfos.get(pos).pay_no;
			SpannableString payNoSb = new SpannableString(payNoText);
			// The span starts at the label's length, so only the text after the label is orange;
			// with the 4-character label and a pay number "A12", it covers characters 4 to 7.
			payNoSb.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.color_orange)), payNoLabel.length(), payNoText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tp.payNoTv.setText(payNoSb);

			String amountLabel = "金额：";
			String amount = StringUtil
					.getCast2(payRecordInfos.get(pos).amount);
			String amountText = amountLabel + amount;
			SpannableString amountSb = new SpannableString(amountText);
			amountSb.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.color_orange)), amountLabel.length(), amountText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tp.payAmountTv.setText(amountSb);
			// Every "T" in the date string becomes a space, so a value like "…T…" shows date and
			// time separated by a blank.
			String date = payRecordInfos.get(pos).date.replace("T", " ");
			tp.payDateTv.setText("时间：" + date);
			String line = "支付方式：" + payRecordInfos.get(pos).type;
			tp.preTypeTv.setText(line);
			line = "状态：" + payRecordInfos.get(pos).status;
			tp.statusPayTv.setText(line);
			return convertView;
		}
	}

	/**
	 * View holder stored in each row's tag so getView skips findViewById on reuse.
	 */
	public class TempPay {
		public TextView preTypeTv, statusPayTv, payNoTv, payAmountTv, payDateTv;
	}

}
