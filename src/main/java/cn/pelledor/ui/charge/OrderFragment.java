/*
 * Shows one paged list of the user's charge orders, either the pre list or the near list depending
 * on the "type" argument. It supports pull-to-refresh, load-more, tap to open an order and
 * long-press to delete. Refresh resets pIndex to 1 and load-more advances it, and each request
 * carries pIndex and psize. onSuccessful dispatches on the token and clears data on page 1,
 * otherwise appending. A successful delete reloads the same list from page 1, and a network error
 * replaces the list with a retry view.
 */
package cn.pelledor.ui.charge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.entry.ChargeStatusInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ChargeStatusParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

public class OrderFragment extends BaseFragment implements UICallBack,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	ChargeRecordAdapter adapter = null;
	PullToRefreshListView lv;
	ArrayList<ChargeStatusInfo> data = new ArrayList<ChargeStatusInfo>();
	/**
	 * Page number of the current request, starting at 1. Page 1 replaces data, and later pages
	 * append to it.
	 */
	private int pIndex = 1;
	/**
	 * Page size. A page with fewer rows than this turns load-more off: 15 rows keep it on, 9 rows
	 * turn it off.
	 */
	private int psize = 15;

	/**
	 * Set from the arguments in init. TYPE_PRE selects the pre list. Any other value selects the
	 * near list, including the 0 that getInt returns for a missing key.
	 */
	private int type = TYPE_PRE;
	public static final int TYPE_PRE = 1;
	public static final int TYPE_NEAR = 2;

	private View nodataView;
	private View errorView;

	/**
	 * Tokens tie each reply in onSuccessful to the request that produced it.
	 */
	public static final int TOKEN_PRE = 245;
	public static final int TOKEN_NEXT = 246;
	public static int TOKEN_DEL_PRE = 547;
	public static int TOKEN_DEL_NEAR = 548;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vs = inflater.inflate(R.layout.fragment_order_list, container, false);
		init(vs);
		return vs;
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

		};
	};

	private void init(View v) {
		// getArguments must be non-null here, so the fragment has to be created with a bundle.
		type = getArguments().getInt("type");
		lv = (PullToRefreshListView) v.findViewById(R.id.ordert_list);

		nodataView = v.findViewById(R.id.include_view_nodata);
		errorView = v.findViewById(R.id.include_network_layout);

		// The adapter shares data by reference, so clearing or appending to data and then
		// notifying updates the rows.
		adapter = new ChargeRecordAdapter(getActivity(), data);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the reply replace the rows instead of appending to
				// them.
				pIndex = 1;
				if (type == TYPE_PRE) {
					httpGetPre();
				} else {
					httpGetNear();
				}
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request, so the reply is treated as a later page
				// and appended.
				++pIndex;
				if (type == TYPE_PRE) {
					httpGetPre();
				} else {
					httpGetNear();
				}
			}
		});

		// Starts the first load as soon as the views are set up.
		lv.startRefreshing();

		adapter.setItemClickEvent(new ChargeRecordAdapter.ItemClickListener() {

			@Override
			public void onLongClick(View vs, final int pos) {
				// deleteDialog is kept in a field so both buttons can dismiss it.
				deleteDialog = OptionDialog.showSingleDialog(getActivity(),
						"删除提示", "是否要删除",
						"确定", "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//向服务器发请求
								String oid = data.get(pos).ford_id;
								// ford_id is parsed as a decimal long; a null or empty id sends no
								// request.
								if (oid != null && !"".equals(oid)) {
									httpDel(Long.valueOf(oid));
									deleteDialog.dismiss();
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteDialog.dismiss();
							}
						});
			}

			@Override
			public void onClick(View vs, int pos) {
				// A row without an order id opens nothing, as the delete path sends nothing for it.
				String oid = data.get(pos).ford_id;
				if (oid == null || "".equals(oid)) {
					return;
				}
				long ordId = Long.valueOf(oid);
				int from;
				// The from value is passed through unchanged: FROM_PRE for the pre list, FROM_NEAR otherwise.
				if (type == TYPE_PRE)
					from = ChargeProInfoActivity.FROM_PRE;
				else
					from = ChargeProInfoActivity.FROM_NEAR;
				ChargeProInfoActivity.startChargeProInfo(getActivity(), ordId, from);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Row taps and long presses are handled through the adapter's ItemClickListener instead;
	 * returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	/**
	 * Both loaders send the current pIndex and psize and show a progress dialog that onSuccessful
	 * or onNetError dismisses.
	 */
	private void httpGetPre() {
		showProgressDialog("加载...");
		GApp.instance().getWtHttpManager().getMyPreList(this, pIndex, psize, TOKEN_PRE);
	}

	private void httpGetNear() {
		showProgressDialog("加载...");
		GApp.instance().getWtHttpManager().getMyNextList(this, pIndex, psize, TOKEN_NEXT);
	}

	/**
	 * The endpoint and token follow type, so the reply reloads the same list the order was deleted
	 * from.
	 */
	private void httpDel(long ord) {
		showProgressDialog("正在请求...");
		if (type == TYPE_PRE) {
			GApp.instance().getWtHttpManager().delPreChargeOrderItem(this, ord, TOKEN_DEL_PRE);
		} else {
			GApp.instance().getWtHttpManager().delNearChargeOrderItem(this, ord, TOKEN_DEL_NEAR);
		}
	}

	Dialog deleteDialog;

	/**
	 * showNodata, showError and showData each leave exactly one of the list, the no-data view and
	 * the error view visible.
	 */
	private void showNodata() {
		lv.setVisibility(View.GONE);
		nodataView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}

	private void showError() {
		lv.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		// The retry listener is set each time the error view is shown, and a tap restarts the
		// list's refresh.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lv.startRefreshing();
			}
		});
	}

	private void showData() {
		lv.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		// The TOKEN_NEXT and TOKEN_PRE branches differ only in whether a failure message is
		// toasted.
		if (token == TOKEN_NEXT) {
			// Both pull indicators are stopped before the reply is examined, so they stop even
			// when it fails.
			lv.stopLoadMore();
			lv.stopRefresh();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ChargeStatusParser p = (ChargeStatusParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					if (p.statusInfos != null && p.statusInfos.size() > 0) {
						// Clearing only on page 1 lets a refresh replace the rows while load-more
						// pages accumulate.
						if (pIndex == 1)
							data.clear();
						//判断是否到底
						if (p.statusInfos.size() < psize) {
							lv.setPullLoadEnable(false);
						} else {
							lv.setPullLoadEnable(true);
						}
						data.addAll(p.statusInfos);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						showData();
					} else if (pIndex == 1) {
						// An empty first page shows the no-data view; an empty later page only
						// ends load-more and keeps the rows already loaded.
						showNodata();
					} else {
						lv.setPullLoadEnable(false);
					}
				} else {
					// A failure with code -2 opens the login screen with request code 55.
					if (resultData.code == -2) {

						LoginActivity.startLoginActivity(getActivity(), 55);
					}
				}
			}
		} else if (token == TOKEN_PRE) {
			lv.stopRefresh();
			lv.stopLoadMore();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ChargeStatusParser p = (ChargeStatusParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					if (p.statusInfos != null && p.statusInfos.size() > 0) {
						if (pIndex == 1)
							data.clear();
						//判断是否到底
						if (p.statusInfos.size() < psize) {
							lv.setPullLoadEnable(false);
						} else {
							lv.setPullLoadEnable(true);
						}
						data.addAll(p.statusInfos);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						//显示数据
						showData();
					} else if (pIndex == 1) {
						showNodata();
					} else {
						lv.setPullLoadEnable(false);
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(getActivity(), 55);
					}
				}
			}
		} else if (token == TOKEN_DEL_PRE) {
			// A failed delete only toasts the server message and leaves the rows as they are;
			// delete replies do not touch the pull indicators.
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					// After a delete, the same list is requested again from its first page.
					pIndex = 1;
					httpGetPre();
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		} else if (token == TOKEN_DEL_NEAR) {
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					pIndex = 1;
					httpGetNear();
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		// Any network error, including one for a delete, hides the list behind the error view even
		// when rows were already loaded.
		ToastUtil.showShort("请检查网络！");
		dismissDialog();
		lv.stopLoadMore();
		lv.stopRefresh();
		showError();
	}
}
