package cn.pelledor.ui.common.indexlistview;

/**
 * 类描述：
 * 公共排序接口
 */
public interface SortInterface {
	/**
	 * 排序时候需要用到的字段，在实现的时候被赋值
	 */
	public void setSortStr(String sortStr);
	
	/**
	 * 获取排序字段
	 */
	public String getSortStr();
	
}
