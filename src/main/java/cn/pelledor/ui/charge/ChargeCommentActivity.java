/*
 * Lists one station's comments, its id taken from the "staid" extra, in a pull-to-refresh list
 * loaded page by page. Refresh resets the page number to 1 and load-more increments it; each
 * request asks for 15 comments. onSuccessful either replaces the shared data list (page 1) or
 * appends to it, then redraws through CommentAdapter. A short page disables load-more, and a
 * network error rolls the page number back.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.CommentInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.CommentParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChargeCommentActivity extends BaseActivity implements UICallBack,
		View.OnClickListener {
	private static final int TOKEN_GET_COMMENT = 37;
	private CommentAdapter adapter = null;
	private PullToRefreshListView lv;
	/**
	 * Station whose comments are loaded; 0 when the extra is missing.
	 */
	private long staId = 0;
	/**
	 * Page number, starting at 1; httpGetCmt sends whatever value it holds, so callers set it
	 * before calling.
	 */
	private int index = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_comment);
		init();
	}

	private void init() {
		findViewById(R.id.include_back).setOnClickListener(this);
		((TextView) findViewById(R.id.include_title)).setText("站点点评");
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		staId = getIntent().getLongExtra("staid", 0l);
		lv = (PullToRefreshListView) findViewById(R.id.cmt_all_list);
		adapter = new CommentAdapter();
		lv.setAdapter(adapter);
		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				index = 1;
				httpGetCmt();
				// Makes the list visible again in case an earlier empty or failed response hid it.
				showData(true);
			}

			@Override
			public void onLoadMore() {
				index++;
				httpGetCmt();
			}
		});
		lv.startRefreshing();
	}

	private void httpGetCmt() {
		// The page size 15 must match the 15 checked in onSuccessful, which decides whether
		// another page may exist.
		GApp.instance().getWtHttpManager()
				.getStationCmtList(this, staId, index, 15, TOKEN_GET_COMMENT);
	}

	private void showData(boolean hasData) {
		if (hasData) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	public static void startComment(Activity a, long staId) {
		Intent it = new Intent(a, ChargeCommentActivity.class);
		it.putExtra("staid", staId);
		a.startActivity(it);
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

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		case TOKEN_GET_COMMENT:
			lv.stopLoadMore();
			lv.stopRefresh();
			if (resultData != null && resultData.isSuccess()) {
				CommentParser parser = (CommentParser) resultData.inflater();
				parser.parser(resultData.getDataStr());
				ArrayList<CommentInfo> comments = parser.infos;
				if (comments != null) {
					// Page 1 replaces the list, so a refresh leaves no old comments behind; later
					// pages append.
					if (index == 1)
						data.clear();
					data.addAll(comments);
					adapter.notifyDataSetChanged();
					// A full page of 15 keeps load-more on, while e.g. 7 comments mark the last
					// page and turn load-more off.
					if (comments.size() < 15) {
						lv.setPullLoadEnable(false);
					} else
						lv.setPullLoadEnable(true);
				} else
					showData(false);
			} else {
				// A failed response hides the list; the server message is shown only when a result
				// object came back.
				showData(false);
				if(resultData!=null){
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
		dismissDialog();
		lv.stopLoadMore();
		lv.stopRefresh();
		// A failed load-more gives back its page, so the next one asks for it again.
		if (index > 1)
			index--;
		ToastUtil.showShort("请检查网络");
	}

	/**
	 * Backing list shared by the adapter and onSuccessful; onSuccessful clears or extends it and
	 * then calls notifyDataSetChanged.
	 */
	ArrayList<CommentInfo> data = new ArrayList<CommentInfo>();

	public class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View vs, ViewGroup parent) {
			CommentTemp temp = null;
			// Reuses the row's cached view holder from its tag; only a fresh row is inflated and
			// looked up with findViewById, then tagged.
			if (vs != null && vs.getTag() != null) {
				temp = (CommentTemp) vs.getTag();
			} else {
				temp = new CommentTemp();
				vs = LayoutInflater.from(ChargeCommentActivity.this).inflate(
						R.layout.item_charge_station_comment, null);
				temp.titleTv = (TextView) vs
						.findViewById(R.id.item_comment_uname);
				temp.dateTv = (TextView) vs.findViewById(R.id.item_comment_date);
				temp.contentTv = (TextView) vs
						.findViewById(R.id.item_comment_content);
				temp.header = (ImageView) vs
						.findViewById(R.id.item_comment_header);
				vs.setTag(temp);
			}
			temp.titleTv.setText(data.get(pos).uName);
			temp.dateTv.setText(data.get(pos).date);
			temp.contentTv.setText(data.get(pos).content);
			// Loads the commenter's avatar into the header view with circular display options from
			// GApp.
			ImageLoader.getInstance().displayImage(data.get(pos).uHeader,
					temp.header,
					GApp.instance().getCircleDisplayImageOptions(0, 0, 0));
			return vs;
		}

		public class CommentTemp {
			public TextView titleTv, dateTv, contentTv;
			public ImageView header;
		}
	}
}
