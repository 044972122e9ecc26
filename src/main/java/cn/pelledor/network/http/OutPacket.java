/*
 * Base for outgoing requests: holds a per-request timeout and extra headers, and applies the
 * common headers that a concrete getRequest sets before its own.
 */
package cn.pelledor.network.http;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.util.LogUtil;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

/** HTTP请求抽象类 */
public abstract class OutPacket {
	/** 默认请求超时 */
	protected static final int DEFAULT_TIMEOUT = 1000 * 60 * 5;
	/** 密钥 */
	protected static final String SECRET_KEY = null;

	/**
	 * Called by WTHttpEngine on its background thread to build the request it executes.
	 */
	abstract HttpUriRequest getRequest();

	/** Http请求中需要添加的头部参数 */
	protected HashMap<String, String> mHeadProperty;

	// 请求超时，单位ms
	private int mTimeOut = 0;

	public OutPacket() {
		mTimeOut = DEFAULT_TIMEOUT;
	}

	public int getTimeOut() {
		return mTimeOut;
	}

	public void setTimeOut(int time) {
		// Zero or negative values are ignored, keeping the previous timeout (300000 ms by
		// default).
		if (time > 0) {
			mTimeOut = time;
		}
	}

	/**
	 * @param destUrl
	 * @return 记录并原样返回请求地址
	 */
	public static String addUrlGetParam(String destUrl) {
		LogUtil.show("tag", "REQUEST:" + destUrl);
		return destUrl;
	}

	public void addHeadProperty(String key, String value) {
		if (mHeadProperty == null) {
			mHeadProperty = new HashMap<String, String>(2);
		}
		mHeadProperty.put(key, value);
	}

	/**
	 * 设置HTTP HEAD
	 */
	public static void setHttpHeader(HttpUriRequest hr) {
		hr.setHeader("Accept-Charset",
		"GB2312,utf-8,UTF-8;q=0.7,*;q=0.7");
		hr.setHeader("Connection", "keep-alive");
		// The token header comes from the saved utoken preference, and is empty when none is
		// stored.
		hr.setHeader("token", PrefManager.getPrefString("utoken", ""));
		// Disables expect-continue for this request, overriding the client-wide setting.
		hr.getParams().setBooleanParameter("http.protocol.expect-continue",
				false);
	}
}
