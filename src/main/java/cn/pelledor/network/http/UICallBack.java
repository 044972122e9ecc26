package cn.pelledor.network.http;

import cn.pelledor.network.http.packet.ResultData;

/**
 * UI处理接口
 * 
 * 
 */
public interface UICallBack {
	/**
	 * 请求成功回调
	 * 
	 * @param result
	 * @param id
	 * @param funId
	 */
	public void onSuccessful(ResultData result, int id, int funId);

	/**
	 * 网络请求错误或者逻辑错误
	 * 
	 */
	public void onNetError(int code, String msg, int funId);

	/**
	 * 请求被取消
	 * 
	 * @param funId
	 */
	@Deprecated
	public void onCancel(int funId);
}
