/*
 * Declares the contract for a pull-to-refresh list: switches for pull-down refresh and pull-up
 * load-more, calls that end or start each state, header and footer tip labels, and a listener that
 * receives both actions.
 */
package cn.pelledor.ui.common.view.pulltorefresh;

/**
 * 
 * 描述: 
 * 下拉刷新UI接口
 */
public interface IPullToRefresh
{
	public void setPullRefreshEnable(boolean pEnable);
	
	public void setPullLoadEnable(boolean pEnable);
	
	public void stopRefresh();
	
	public void stopLoadMore();
	
	public void startRefreshingAndScrollBack();
	
	public void startRefreshing();
	
	public interface OnRefreshListener
	{
		public void onRefresh();
		
		public void onLoadMore();
	}
	
	/**
	 * 设置头部提示Label
	 *
	 * @param normal
	 * @param loading
	 */
	public void setHeaderTipLabel(String normal, String loading);
	/**
	 * 设置底部提示label
	 * @param normal
	 * @param loading
	 */
	public void setFooterTipLabel(String normal,String loading);
}
