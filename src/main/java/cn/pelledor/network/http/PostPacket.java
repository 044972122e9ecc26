/*
 * Concrete POST request: stores a URL and an optional body. getRequest combines the common
 * headers, the one-shot extra headers and a body chosen by the URL. Subclasses supply bodies by
 * overriding getEntity and getFileEntity.
 */
package cn.pelledor.network.http;

import android.text.TextUtils;

import cn.pelledor.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * http Post方式请求服务器
 * 
 */
public class PostPacket extends OutPacket {
	private URL mUrl;
	private HttpEntity mEntity;

	public PostPacket() {
	}

	/**
	 * 构造方法参数 服务器端地址
	 * 
	 * @param url
	 */
	public PostPacket(URL url) {
		this(url, null);
	}

	/**
	 * 构造方法参数 服务器端地址和请求实体
	 * 
	 * @param url
	 * @param entity
	 */
	public PostPacket(URL url, HttpEntity entity) {
		mUrl = url;
		mEntity = entity;
	}

	/**
	 * 构造方法参数 服务器端地址
	 * 
	 * @param serverAddress
	 */
	public PostPacket(String serverAddress) {
		this(serverAddress, null);
	}

	public PostPacket(String serverAddress, HttpEntity entity, int flag) {
		try {
			// serverAddress becomes the path of an https URL on port 443; if it is malformed, mUrl
			// stays null and getRequest later returns null.
			mUrl = new URL("https", "api.service.example", 443, OutPacket.addUrlGetParam(serverAddress));
			LogUtil.show("mUrl", mUrl.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		mEntity = entity;
	}

	/**
	 * 构造方法参数 服务器端地址和请求实体
	 * 
	 * @param serverAddress
	 * @param entity
	 */
	public PostPacket(String serverAddress, HttpEntity entity) {
		try {
			mUrl = new URL("https", "api.service.example", 443, OutPacket.addUrlGetParam(serverAddress));
			LogUtil.show("mUrl", mUrl.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		mEntity = entity;
	}

	@Override
	final HttpUriRequest getRequest() {
		HttpPost hr = null;
		try {
			hr = new HttpPost(mUrl.toString());
			LogUtil.show("PostPacket", mUrl.toString());
			setHttpHeader(hr);// 设置http的属性等信息
			HashMap<String, String> header = mHeadProperty;
			if (header != null && header.isEmpty() == false) {
				Iterator<String> it = header.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (!TextUtils.isEmpty(key)) {
						hr.setHeader(key, header.get(key));
					}

				}
				// Extra headers are cleared after use, so they apply to one request only; building
				// the request again sends it without them.
				header.clear();
			}
			// URLs containing t=upload_head take getFileEntity and all others take getEntity; both
			// return mEntity unless overridden.
			if (mUrl.toString().contains("t=upload_head")) {
				hr.setEntity(getFileEntity());
			} else {
				LogUtil.show("no");
				hr.setEntity(getEntity());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a null mUrl, yields a null request instead of an exception.
			hr = null;
		}
		return hr;
	}

	/**
	 * 获取用于Post格式化拼接的参数字符串
	 * 
	 * @return HttpEntity
	 * @throws UnsupportedEncodingException
	 */
	protected HttpEntity getEntity() throws UnsupportedEncodingException {
		return mEntity;
	}

	protected HttpEntity getFileEntity()
			throws UnsupportedEncodingException {
		return mEntity;
	}

	/**
	 * 设置http实体
	 * 
	 * @param entity
	 */
	public final void setHttpEntity(HttpEntity entity) {
		mEntity = entity;
	}

	public void setUrl(String url) {
		try {
			// Unlike the constructors, this takes a complete URL; a malformed one is printed and
			// the previous URL is kept.
			mUrl = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
