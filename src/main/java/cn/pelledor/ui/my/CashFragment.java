/*
 * Shows one paged list of cash records, loads its pages over HTTP, and deletes a record after a
 * long click and confirmation. The "type" argument picks the list: "his" uses the history requests
 * and any other value uses the in-progress ones. Pull-to-refresh sets pIndex to 1 and load-more
 * raises it by one before each request. onSuccessful tells responses apart by token: page 1
 * replaces the rows, later pages append, and a short page turns load-more off. showData,
 * showNodata and showError each make one of the list, no-data and error views visible and hide the
 * other two.
 */
package cn.pelledor.ui.my;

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
import cn.pelledor.entry.CashInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.CashParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

public class CashFragment extends BaseFragment implements UICallBack, AdapterView.OnItemLongClickListener{

	/**
	 * Holds the dialog from the latest long click so that both of its button listeners can dismiss
	 * it.
	 */
	Dialog deleteDialog;
	private View errorView;
	PullToRefreshListView lv;
	/**
	 * Tokens travel with each request and come back in onSuccessful, where they select the
	 * handling branch. The two list tokens are final constants; the two delete tokens are plain
	 * statics.
	 */
	public final static int TOKEN_CASH_HIS = 334 - 89;
	public final static int TOKEN_CASH_DOING = 335 - 89;
	public static int TOKEN_DEL_HIS = 547;
	public static int TOKEN_DEL_DOING = 548;
	
	CashAdapter adapter = null;
	/**
	 * The adapter is given this same list, so clear or addAll followed by notifyDataSetChanged
	 * changes the rows on screen.
	 */
	ArrayList<CashInfo> data = new ArrayList<CashInfo>();
	private View nodataView;

	/**
	 * Page number sent with each list request; page 1 is the first page, and each page holds at
	 * most psize rows.
	 */
	private int pIndex = 1;
	private int psize = 15;
	/**
	 * Replaced in init by the "type" argument. "his" selects the history requests and
	 * TOKEN_DEL_HIS; every other value, null included, selects the in-progress ones.
	 */
	private String type = "doing";

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_order_list, container, false);
		init(view);
        return view;  
    }
	
    private void init(View v) {
    	
    	// Throws if the fragment was created without an arguments Bundle. A missing "type" key
    	// yields null, and a null type loads the in-progress list.
    	type = getArguments().getString("type");
    	
		lv = (PullToRefreshListView)v.findViewById(R.id.ordert_list);
		nodataView = v.findViewById(R.id.include_view_nodata);
		errorView = v.findViewById(R.id.include_network_layout);
		
		adapter = new CashAdapter(getActivity(), data, type);
		lv.setAdapter(adapter);
		
		lv.setOnItemLongClickListener(this);
		
		lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the next non-empty response clear the old rows before
				// new ones are added.
				pIndex = 1;
				if("his".equals(type))
					httpGetCashHis();
				else
					httpGetCashing();
			}
			
			@Override
			public void onLoadMore() {
				// If this page comes back empty, onSuccessful steps pIndex back by one.
				pIndex = pIndex+1;
				if("his".equals(type))
					httpGetCashHis();
				else
					httpGetCashing();
			}
		});
		
		lv.startRefreshing();
	}

	private void httpGetCashHis() {
		// The progress dialog is dismissed in onSuccessful or onNetError.
		showProgressDialog("加载...");
		GApp.instance().getWtHttpManager().getCashHis(this,psize,pIndex, TOKEN_CASH_HIS);
	}
	
	private void httpGetCashing(){
		showProgressDialog("加载...");
		GApp.instance().getWtHttpManager().getCashing(this,psize,pIndex, TOKEN_CASH_DOING);
	}
	
	private void httpDel(String ord){
		showProgressDialog("正在请求...");
		// The delete token follows type, so a successful delete reloads the same kind of list.
		GApp.instance().getWtHttpManager().delCash(this,ord, "his".equals(type) ? TOKEN_DEL_HIS : TOKEN_DEL_DOING);
	}
	
	private void showNodata(){
		lv.setVisibility(View.GONE);
		nodataView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}
	
	private void showError(){
		lv.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		
		// The listener is set again on each call, replacing the previous one; a tap restarts
		// refreshing.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lv.startRefreshing();
			}
		});
	}
	
	private void showData(){
		lv.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}
	
	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		// Dismissed for every token, delete responses included.
		dismissDialog();
		if (token == TOKEN_CASH_HIS) {
			// Both indicators are stopped because the request may have come from either a refresh
			// or a load-more.
			lv.stopLoadMore();
			lv.stopRefresh();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					CashParser p = (CashParser)resultData.inflater();
					p.parser(resultData.getDataStr());
					
					// With psize 15, a page of 15 rows keeps load-more on and a page of 8 turns it
					// off. On page 1 the old rows are cleared first.
					if(p.cashInfos!= null && p.cashInfos.size()>0){
						if(pIndex == 1) data.clear();
						if(p.cashInfos.size() < psize) lv.setPullLoadEnable(false);
						else lv.setPullLoadEnable(true);
						data.addAll(p.cashInfos);
						if(adapter!=null) adapter.notifyDataSetChanged();
						showData();
					}else if(pIndex > 1){
						// An empty later page ends paging and keeps the rows already shown.
						pIndex = pIndex-1;
						lv.setPullLoadEnable(false);
					}else{
						// An empty first page hides the list. Any earlier rows stay in data but
						// are not shown.
						showNodata();
					}
				}else{
					// Code 502 opens login with request code 55. Other failures show no message.
					if(resultData.code == 502){
						LoginActivity.startLoginActivity(getActivity(), 55);
					}
				}
			}
		}else if(token == TOKEN_CASH_DOING){
			lv.stopLoadMore();
			lv.stopRefresh();
			if (resultData != null) {
				if (resultData.isSuccess()) {
					CashParser p = (CashParser)resultData.inflater();
					p.parser(resultData.getDataStr());
					
					if(p.cashInfos!= null && p.cashInfos.size()>0){
						if(pIndex == 1) data.clear();
						if(p.cashInfos.size() < psize) lv.setPullLoadEnable(false);
						else lv.setPullLoadEnable(true);
						data.addAll(p.cashInfos);
						if(adapter!=null) adapter.notifyDataSetChanged();
						showData();
					}else if(pIndex > 1){
						// An empty later page ends paging and keeps the rows already shown.
						pIndex = pIndex-1;
						lv.setPullLoadEnable(false);
					}else{
						showNodata();
					}
					
				}else{
					if(resultData.code == 502){
						LoginActivity.startLoginActivity(getActivity(), 55);
					}
				}
			}
		}else if(token == TOKEN_DEL_DOING){
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					// Reloads from page 1, so the deleted record goes and no page is appended twice.
					pIndex = 1;
					httpGetCashing();
				}else{
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		}else if(token == TOKEN_DEL_HIS){
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					pIndex = 1;
					httpGetCashHis();
				}else{
					ToastUtil.showShort(resultData.messageDes);
				}
			}
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		// Runs for any token, a failed delete included, and replaces the list with the error view.
		ToastUtil.showShort("请检查网络！");
		dismissDialog();
		lv.stopLoadMore();
		lv.stopRefresh();
		showError();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The item id is used as the index into data. Only statuses 0, 3 and 4 open the delete
		// dialog. Returning false leaves the long click unconsumed.
		final int pos = (int)id;
		int status = data.get(pos).Fstatus;
		if (status == 0 || status == 3 || status == 4) {
			deleteDialog = OptionDialog.showSingleDialog(getActivity(), "删除提示", "是否要删除", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Fwd_id is turned into a string to serve as the delete key.
					String oid = String.valueOf(data.get(pos).Fwd_id);
					if(oid== null || "".equals(oid))
						return;
					httpDel(oid);
					deleteDialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteDialog.dismiss();
				}
			});
		}
		return false;
	}
}
