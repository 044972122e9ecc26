/*
 * Shows the user's favorite stations in a pull-to-refresh list that is loaded from the server 15
 * stations per page. A pull-down sets page to 1 and a load-more raises it; both send the same
 * request. The replies come back through onSuccessful or onNetError, and the token tells them
 * apart: 22 for the list and 23 for a delete. The page field is shared between the request and
 * reply sides, so the reply handler uses it to choose between replacing and appending and to pick
 * which list indicator to stop. A long press on an item opens a delete dialog, and a delete that
 * succeeds restarts the refresh.
 */
package cn.pelledor.ui.favorite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.FavoriteParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.charge.ChargeRecordAdapter;
import cn.pelledor.ui.charge.ChargeStationAdapter;
import cn.pelledor.ui.charge.ChargeStationDetailActivity;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

public class FavoriteFragment extends BaseFragment implements View.OnClickListener,
		UICallBack, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container.
		View view = inflater.inflate(R.layout.activity_favorite, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onCancel(int token) {

	}

	private void initView(View v) {
		// The shared title bar is reused here with the back and more buttons hidden; INVISIBLE
		// keeps the space they take in the layout.
		v.findViewById(R.id.include_back).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.include_title)).setText("收藏");
		v.findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		// The network error view and the empty view are both wired to onClick, so tapping either
		// one starts a new refresh.
		errorView = v.findViewById(R.id.include_network_layout);
		v.findViewById(R.id.include_netword_text).setOnClickListener(this);

		nodataView = v.findViewById(R.id.include_view_nodata);

		errorView.setOnClickListener(this);
		nodataView.setOnClickListener(this);

		pLv = ((PullToRefreshListView) v.findViewById(R.id.favorite_list));
		// The adapter holds the same data list that onSuccessful clears and fills, so the list
		// updates after notifyDataSetChanged with no new adapter.
		adapter = new ChargeStationAdapter(getActivity(), data);
		pLv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// page must be set before the request, because onSuccessful reads it to decide
				// whether to clear data or append to it.
				page = 1;
				showProgressDialog("正在加载数据...");
				httpGetFavorite();
			}

			@Override
			public void onLoadMore() {
				// If this page fails, onNetError steps page back by one for token 22.
				page++;
				showProgressDialog("正在加载数据...");
				httpGetFavorite();
			}
		});
		pLv.setOnItemClickListener(this);
		pLv.setOnItemLongClickListener(this);
		pLv.setAdapter(adapter);
		pLv.startRefreshing();

		adapter.setItemClickEvent(new ChargeRecordAdapter.ItemClickListener() {

			@Override
			public void onLongClick(View view, int pos) {
				// Only entries with a positive fid get a delete dialog; any other long press does
				// nothing.
				final long fid = data.get(pos).fid;
				if (fid > 0) {
					// The dialog goes into a field so the button handlers can dismiss it; they
					// read the field when clicked, after this assignment is done.
					deleteDialog = OptionDialog.showSingleDialog(getActivity(), "删除提示",
							"是否要删除", "确定", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (fid > 0) {

										// The delete reply comes back with token 23 and, on
										// success, restarts the list refresh.
										httpDel(fid);
										deleteDialog.dismiss();
									}
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteDialog.dismiss();
								}
							});
				}
			}

			@Override
			public void onClick(View view, int pos) {
				// pos is used as an index into data with no bounds check, so it must be a valid
				// position in the list.
				if (data.size() > 0) {
					if (data.get(pos) != null) {
						ChargeStationDetailActivity.startDetail(
								getActivity(), data.get(pos),
								112);
					}
				}
			}
		});
	}

	private View errorView;
	private View nodataView;
	Dialog deleteDialog;
	PullToRefreshListView pLv;
	ArrayList<StationInfo> data = new ArrayList<StationInfo>();
	ChargeStationAdapter adapter = null;
	/**
	 * This is the 1-based page that was last requested; request and reply handlers both read it.
	 */
	int page = 1;

	private void httpDel(long staId) {
		showProgressDialog("正在请求...");

		// Token 23 marks this as a delete, so onSuccessful can route the reply.
		GApp.instance().getWtHttpManager().delFavorite(this, staId, 23);
	}

	private void httpGetFavorite() {
		// Both coordinates fall back to "0" when no position is saved; note that the request takes
		// lng before lat.
		String lat = PrefManager.getPrefString(Global.KEY_CURRENT_LAT, "0");
		String lng = PrefManager.getPrefString(Global.KEY_CURRENT_LNG, "0");
		// The page size of 15 must match the < 15 check in onSuccessful. Token 22 marks a list
		// reply.
		GApp.instance().getWtHttpManager()
				.getFavoriteList(this, lng, lat, 15, page, 22);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.include_netword_text:
		case R.id.include_view_nodata:
		case R.id.include_network_layout:
			// pLv stays null until initView runs, so a click can only restart the refresh once the
			// views are set up.
			if (pLv != null) {
				pLv.startRefreshing();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		if (token == 22) {
			dismissDialog();
			// The indicator that gets stopped follows page: a refresh for page 1, a load-more for
			// later pages.
			if (page == 1) {
				pLv.stopRefresh();
			} else {
				pLv.stopLoadMore();
			}
			if (resultData != null) {
				if (resultData.isSuccess()) {
					FavoriteParser p = (FavoriteParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					ArrayList<StationInfo> favorites = p.favorites;

					// For example, page 1 with 15 results clears data, adds 15 and keeps load-more
					// on. Then page 2 with 7 results appends them for 22 in total and turns
					// load-more off.
					if (favorites != null) {
						pLv.setVisibility(View.VISIBLE);
						errorView.setVisibility(View.GONE);
						nodataView.setVisibility(View.GONE);
						if (page == 1) {
							data.clear();
						}
						data.addAll(favorites);
						if (favorites.size() < 15) {
							pLv.setPullLoadEnable(false);
						} else {
							pLv.setPullLoadEnable(true);
						}
						adapter.notifyDataSetChanged();

					} else {
						// A null list leaves any items already shown in place, unless data is
						// empty, in which case the empty view is shown.
						if (data == null || data.size() == 0) {
							pLv.setVisibility(View.GONE);
							errorView.setVisibility(View.GONE);
							nodataView.setVisibility(View.VISIBLE);
						}

						// A null result for page 1 always clears the list. On a later page it only
						// ends paging.
						if (page == 1) {
							data.clear();
							pLv.setVisibility(View.GONE);
							nodataView.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.GONE);
						} else {
							pLv.setPullLoadEnable(false);
						}
					}

				} else {
					// Code -2 opens the login screen with request code 33. The server message is
					// shown as a toast either way.
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(getActivity(), 33);
					}
					ToastUtil.showShort(resultData.messageDes);

				}
			}
		} else if (token == 23) {
			dismissDialog();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					pLv.startRefreshing();
				} else {
					ToastUtil.showShort(resultData.messageDes);

				}
			}
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		// This runs for any token, so a failed delete also stops the list indicator chosen by the
		// current page. A failed later page is asked for again on the next load-more.
		if (page == 1) {
			pLv.stopRefresh();
		} else {
			pLv.stopLoadMore();
			if (token == 22) {
				page--;
			}
		}

		// The error view replaces the list only when nothing is shown yet; otherwise the items
		// already loaded stay visible.
		if (data == null || data.size() == 0) {
			pLv.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			nodataView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning false leaves the long press unconsumed; deletes go through the adapter's
		// onLongClick callback.
		return false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This reloads from page 1 only for a logged-in user when the page becomes visible. The pLv
		// check skips calls that arrive before onCreateView has set up the views.
		if (GApp.instance().isLogin()) {
			if (isVisibleToUser) {
				if (pLv != null) {
					page = 1;
					httpGetFavorite();
				}
			}
		}
	}

}
