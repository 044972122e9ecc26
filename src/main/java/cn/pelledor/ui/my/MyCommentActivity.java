/*
 * Shows the signed-in user's own comments in a pull-to-refresh list and opens the linked order
 * when a row has an order id. Creating the activity wires up the list and starts a refresh. Each
 * refresh resets the page to 1 and asks the shared HTTP manager for up to psize items, tagged with
 * token 22. The reply arrives in onSuccessful, where a CommentParser fills the shared data list
 * that CommentAdapter reads, or a no-data panel takes the list's place.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;

public class MyCommentActivity extends BaseActivity implements View.OnClickListener, UICallBack, AdapterView.OnItemClickListener {

	PullToRefreshListView lv;
	/**
	 * Backing list shared with CommentAdapter; every change here is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<CommentInfo>data = new ArrayList<CommentInfo>();
	CommentAdapter adapter;
	/**
	 * Page sent with each request; while it is 1, a reply replaces data instead of being appended
	 * to it.
	 */
	int pindex = 1;
	int psize = 15;
	View nodataView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		init();
	}
	private void init(){
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.include_title)).setText("我的点评");
		nodataView = findViewById(R.id.include_view_nodata);
		lv  = (PullToRefreshListView)findViewById(R.id.comment_list);
		adapter = new CommentAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				pindex = 1;
				httpGetMyCmt();
			}
			
			@Override
			public void onLoadMore() {
			}
		});
		// Fires onRefresh, so the first page is fetched as soon as the screen opens.
		lv.startRefreshing();
	}
	private void httpGetMyCmt(){
		showProgressDialog("加载...");
		// Token 22 comes back in onSuccessful, so this reply can be told apart from others sent to
		// the same callback.
		GApp.instance().getWtHttpManager().getMyCmtList(this, pindex, psize, 22);
	}
	/**
	 * Shows either the list or the no-data panel with its message, never both at once.
	 */
	private void showNodata(boolean ishow,String tip){
		if(!ishow){
			nodataView.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}else{
			nodataView.setVisibility(View.VISIBLE);
			TextView tipTv = (TextView)findViewById(R.id.include_view_nodata_msg);
			tipTv.setText(tip);
			lv.setVisibility(View.GONE);
		}
	}
	public static void startMyComment(Activity activity){
		Intent it = new Intent(activity, MyCommentActivity.class);
		activity.startActivity(it);
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.include_back:
			finish();
			break;
		}
		
	}
	@Override
	public void onCancel(int token) {
	}
	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		switch(token){
		case 22:
			// Loading UI is ended before the payload is checked, so a null or failed result still
			// clears the dialog and the refresh header.
			dismissDialog();
			lv.stopRefresh();
			lv.stopLoadMore();
			if(resultData!=null){
				if(resultData.isSuccess()){
					
					CommentParser p = (CommentParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					ArrayList<CommentInfo> comments = p.infos;
					// A null list from the parser counts as no comments, while an empty non-null
					// list keeps the list visible with no rows.
					if(comments!=null){
						if(pindex == 1){
							data.clear();
						}
						data.addAll(comments);
						adapter.notifyDataSetChanged();
						showNodata(false,"");
					}else{
						showNodata(true,"暂时没有我的点评!");
					}
				}else{
					showNodata(true,"暂时没有我的点评!");
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		}
		
	}
	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		lv.stopRefresh();
		lv.stopLoadMore();
		ToastUtil.showShort("网络故障，请检查网络！");
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id comes from CommentAdapter.getItemId, which returns the data index, so it indexes
		// data directly.
		int pos = (int) id;
		String ordId = data.get(pos).ordId;
		// Empty and "0" order ids mean no linked order, so tapping such a row does nothing.
		if(ordId!=null && !"".equals(ordId) && !"0".equals(ordId)){
			MyOrderCommentActivity.startOrderInfo(this, ordId);
		}
	}
	public class CommentAdapter extends BaseAdapter{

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
		public View getView(int pos, View convertView, ViewGroup parent) {
			CommentItem item;
			// A recycled row is reused only if it carries a CommentItem tag holding its three
			// TextViews, which avoids repeated findViewById calls.
			if(convertView==null || convertView.getTag()==null){
				convertView = LayoutInflater.from(MyCommentActivity.this).inflate(R.layout.item_comment, null);
				item = new CommentItem();
				item.titleTv  = (TextView) convertView.findViewById(R.id.itme_cmt_title);
				item.contentTv = (TextView) convertView.findViewById(R.id.itme_cmt_content);
				item.dateTv = (TextView) convertView.findViewById(R.id.itme_cmt_date);
				convertView.setTag(item);
			}else{
				item = (CommentItem) convertView.getTag();
			}
			item.titleTv.setText(data.get(pos).staName);
			item.contentTv.setText(data.get(pos).content);
			item.dateTv.setText("评论时间："+data.get(pos).date);
			return convertView;
		}
		public class CommentItem
		{
			TextView titleTv,contentTv,dateTv;
			
		}
	}

}
