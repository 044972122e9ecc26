/*
 * Shows the signed-in user's current charging orders in a pull-to-refresh list and lets the user
 * open an order's detail screen or delete it. onCreate builds the screen at once, or first sends
 * the user to login with request code 43. Loading goes through getHttp under token 26 and deleting
 * through httpDel under token 23; both answers come back to onSuccessful, which updates the data
 * list that the adapter also reads. A timer started in onResume posts to the update handler so the
 * list reloads periodically while isUpdate is true. onPause, an empty result or a failed load with
 * no rows clear that flag, and the timer then cancels itself on its next tick.
 */
package cn.pelledor.ui.charge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the UICallBack for both requests, so onSuccessful tells the answers apart by
 * token.
 */
public class ChargeStatusActivity extends BaseActivity implements UICallBack,
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	PullToRefreshListView statusLv;
	/**
	 * The adapter keeps this same list object, so it is updated in place with clear and addAll
	 * rather than replaced.
	 */
	ArrayList<ChargeStatusInfo> data = new ArrayList<ChargeStatusInfo>();
	ChargeStatusAdapter adapter;
	/**
	 * Holds the latest delete confirmation; its buttons dismiss it through this field, and
	 * onResume dismisses any that is still open.
	 */
	Dialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_status);
		// Without a login the view is not built here; onActivityResult builds it when the login
		// screen returns request code 43 with a result other than RESULT_CANCELED.
		if (GApp.instance().isLogin()) {
			initView();
		} else {
			LoginActivity.startLoginActivity(this, 43);
		}

	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.VISIBLE);
		findViewById(R.id.include_more).setOnClickListener(this);
		((TextView) findViewById(R.id.include_more)).setText("充电记录");
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("充电进度");
		statusLv = (PullToRefreshListView) findViewById(R.id.status_list);
		adapter = new ChargeStatusAdapter(this, data);
		statusLv.setAdapter(adapter);
		// Row taps and long presses come back from the adapter through this listener, with pos
		// indexing data.
		adapter.setItemClickEvent(new ChargeRecordAdapter.ItemClickListener() {

			@Override
			public void onLongClick(View vs, int pos) {

				final String ord = data.get(pos).ford_id;
				if (ord != null && !"".equals(ord)) {
					// This path leaves delPosition unchanged, so no row is removed locally; the
					// refresh started on token 23 reloads the list instead.
					deleteDialog = OptionDialog.showSingleDialog(
							ChargeStatusActivity.this, "删除提示", "是否要删除", "确定",
							"取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (ord != null && !"".equals(ord)) {
										// Long.valueOf throws NumberFormatException if the order
										// id is not a number.
										httpDel(Long.valueOf(ord));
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
			public void onClick(View vs, int pos) {

				// Passes FROM_STATUS as the last argument when opening the detail screen. A row without an
				// order id opens nothing, as on the long-press path.
				String ord = data.get(pos).ford_id;
				if (ord != null && !"".equals(ord)) {
					ChargeStatusDetailActivity.startChargeStatusDetail(
							ChargeStatusActivity.this,
							Long.valueOf(ord),
							ChargeStatusDetailActivity.FROM_STATUS);
				}
			}
		});

		// A pull, or startRefreshing below, shows a progress dialog and requests the list;
		// onLoadMore does nothing, so the list has no paging.
		statusLv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				showProgressDialog("加载充电进度");
				getHttp();
			}

			@Override
			public void onLoadMore() {
			}
		});

		// Starts the first load as soon as the view is built.
		statusLv.startRefreshing();
	}

	/**
	 * The answer arrives in onSuccessful or onNetError with token 26.
	 */
	private void getHttp() {
		GApp.instance()
				.getWtHttpManager()
				.getChargeOrderStatus(this, 26);

	}

	/**
	 * Position of the row whose delete is pending; -1 means none, and a successful delete then
	 * only reloads the list.
	 */
	private int delPosition = -1;

	/**
	 * Created on the thread that builds the activity, so getHttp runs there when the timer thread
	 * posts; the message's what value is ignored.
	 */
	@SuppressLint("HandlerLeak")
	public Handler update = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			getHttp();

		}

	};

	/**
	 * Asks before deleting the row at pos, and rows without an order id get no dialog; confirming
	 * stores pos so the row can be removed before the reload.
	 */
	private void delTip(final int pos) {

		final String ord = data.get(pos).ford_id;
		if (ord != null && !"".equals(ord)) {
			deleteDialog = OptionDialog.showSingleDialog(this, "删除提示", "是否要删除", "确定", "取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (ord != null && !"".equals(ord)) {
								delPosition = pos;
								httpDel(Long.valueOf(ord));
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

	}

	/**
	 * Static launcher for callers that only have a Context.
	 */
	public static void startActivity(Context c) {
		Intent it = new Intent(c, ChargeStatusActivity.class);
		c.startActivity(it);
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {

		switch (token) {
		// List answer: the progress dialog and refresh spinner are cleared first, whatever the
		// outcome.
		case 26:
			dismissDialog();
			if (statusLv != null) {
				statusLv.stopRefresh();
			}
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ChargeStatusParser p = (ChargeStatusParser) resultData
							.inflater();
					p.parser(resultData.getDataStr());
					// A missing or empty list leaves data as it was and shows the no-data view,
					// which also stops the timer's reloads.
					if (p.statusInfos != null && p.statusInfos.size() > 0) {
						data.clear();
						data.addAll(p.statusInfos);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						showData(true);

					} else {
						showData(false);
					}

				} else {
					ToastUtil.showShort(resultData.messageDes);
					// Code -2 opens login with request code 42; on return, a cancel finishes this
					// screen and any other result reloads.
					if (resultData.code == -2) {
						LoginActivity.startLoginActivity(this, 42);
					}
				}
			}
			break;

		case 23:
			dismissDialog();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					// For example, with three rows and delPosition 1, row 1 disappears at once and
					// the reload below then replaces the whole list.
					if (delPosition != -1) {
						// delPosition indexes the list as it was when delTip ran.
						data.remove(delPosition);
						adapter.notifyDataSetChanged();
					}
					if (statusLv != null) {
						statusLv.startRefreshing();
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		if (statusLv != null) {
			statusLv.stopRefresh();
		}
		dismissDialog();
		showError(true);
		if (data != null && data.size() == 0) {
			isUpdate = false;
		}

		ToastUtil.showShort("请检查网络！");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.include_back:
			onBackPressed();
			break;

		case R.id.include_more:
			ChargeRecordActivity.startChargeRecord(this);
			break;

		default:
			break;
		}
	}

	/**
	 * Switches between the list and the no-data view and sets isUpdate to match, so an empty
	 * result stops the reloads until the next onResume.
	 */
	private void showData(boolean has) {
		if (!has) {
			if (statusLv != null) {
				statusLv.setVisibility(View.GONE);
			}

			isUpdate = false;
			findViewById(R.id.include_view_nodata).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.include_view_nodata_msg))
					.setText("抱歉，没有找到相应的数据！");
			findViewById(R.id.include_network_layout).setVisibility(View.GONE);
		} else {
			if (statusLv != null) {
				statusLv.setVisibility(View.VISIBLE);
			}

			isUpdate = true;
			findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
			findViewById(R.id.include_network_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * true hides the list behind the network error layout; false shows the list and hides both
	 * other views.
	 */
	private void showError(boolean yes) {
		if (yes) {
			// Before login, initView has not run yet and there is no list.
			if (statusLv != null) {
				statusLv.setVisibility(View.GONE);
			}
			findViewById(R.id.include_network_layout).setVisibility(
					View.VISIBLE);
			findViewById(R.id.include_network_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							statusLv.setVisibility(View.VISIBLE);
						}
					});
			findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
		} else {
			statusLv.setVisibility(View.VISIBLE);
			findViewById(R.id.include_network_layout).setVisibility(View.GONE);
			findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	public void startActvity(Context c) {
		Intent it = new Intent(c, ChargeStatusActivity.class);
		c.startActivity(it);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before initTimer because a tick that sees false cancels the timer, and the first
		// tick fires at once.
		isUpdate = true;
		initTimer();
		if (deleteDialog != null) {
			deleteDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is not cancelled here; its next tick sees false and cancels itself.
		isUpdate = false;

	}

	// 定时器，每隔一段时间刷新一次主界面
	boolean isUpdate = false;
	Timer timer = null;

	/**
	 * Cancels any earlier timer before making a new one, so repeated onResume calls do not stack
	 * timers.
	 */
	private void initTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		final Timer own = timer;

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer's own thread, so it only posts to the update handler and does
				// no UI work itself.
				if (isUpdate) {// 重新请求做的操作
					update.sendEmptyMessage(1);
				} else {
					// Cancels its own timer: onResume may already have put a new one in the field.
					own.cancel();
				}
			}
		};
		// First run at once, then every Global.TIMEOUT_REFRESH milliseconds.
		timer.schedule(task, 0, Global.TIMEOUT_REFRESH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for request code 16 also closes this screen.
		if (requestCode == 16
				&& resultCode == RESULT_OK) {
			this.finish();
		} else if (requestCode == 42) {

			if (resultCode == RESULT_CANCELED) {
				this.finish();
			} else {// 登陆成功
				getHttp();
			}

		} else if (requestCode == 43) {
			if (resultCode == RESULT_CANCELED) {// 放弃了，那么就销毁自己
				finish();
			} else {
				initView();
			}

		}

	}

	/**
	 * @param fid
	 *            订单表ID
	 * 
	 */
	private void httpDel(long fid) {
		// The answer arrives in onSuccessful or onNetError with token 23.
		showProgressDialog("正在请求...");
		GApp.instance().getWtHttpManager()
				.delChargeProgressItem(this, fid, 23);
	}

}
