/*
 * Builds a POST body either as a UTF-8 JSON string or, when given a HashMap, as a multipart form
 * whose entries become file or text parts. getEntity picks the form whenever a map was supplied.
 * An optional progress listener, set before the request is built, makes the form count bytes as
 * they are written.
 */
package cn.pelledor.network.http;

import cn.pelledor.util.LogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class MapPostPacket extends PostPacket {
	private static final String TAG = "MapPostPacket";
	private JSONObject mParamMap;
	/**
	 * When non-null, this map wins over mParamMap in getEntity, even if it is empty.
	 */
	private HashMap<String, Object> fmap;
	private CountingOutputStream.FileCountListener mFileUpProgress;

	/**
	 * 构造方法参数 服务器端地址 及 请求参数(json对象)
	 * 
	 * @param url
	 * @param paramMap
	 *            请求参数
	 */
	public MapPostPacket(URL url, JSONObject paramMap) {
		super(url);
		mParamMap = paramMap;
	}

	/**
	 * 构造方法参数 服务器端地址 及 请求参数(HashMap对象)
	 *
	 */
	public MapPostPacket(URL url, HashMap<String, Object> fmap) {
		super(url);
		this.fmap = fmap;
	}

	/**
	 * 构造方法参数 服务器端地址 及 请求参数(json对象)
	 * 
	 * @param server
	 *            服务器端
	 * @param paramMap
	 *            请求参数
	 */
	public MapPostPacket(String server, JSONObject paramMap) {
		super(server);
		mParamMap = paramMap;
	}

	/**
	 * 构造方法参数 服务器端地址 及 请求参数(HashMap对象)
	 * 
	 */
	public MapPostPacket(String server, HashMap<String, Object> fmap) {
		super(server);
		this.fmap = fmap;
	}

	@Override
	public HttpEntity getFileEntity() throws UnsupportedEncodingException {
		MultipartEntity entity = null;
		if (mFileUpProgress != null) {
			// The wrapping entity reports written bytes to the listener, so setFileUpProgress must
			// be called before getRequest builds the body.
			entity = new WTCustomMultipartEntity(mFileUpProgress);
		} else {
			entity = new MultipartEntity();
		}
		try {
			if (fmap != null && fmap.size() > 0) {
				Set<Map.Entry<String, Object>> set = fmap.entrySet();
				for (Iterator<Map.Entry<String, Object>> it = set.iterator(); it
						.hasNext();) {

					Map.Entry<String, Object> entry = it.next();
					// Entries with a null key or value are skipped and add no part.
					if (entry != null && entry.getValue() != null
							&& entry.getKey() != null) {
						Object value = entry.getValue();
						String key = entry.getKey().toString();
						if ("tfiles".equalsIgnoreCase(key)) {
							LogUtil.show("msg", "上传文件列表");
							if (value instanceof ArrayList<?>) {
								ArrayList<?> arrayList = (ArrayList<?>) value;
								for (int i = 0; i < arrayList.size(); i++) {
									Object object = arrayList.get(i);
									File file = null;
									if (object instanceof File) {
										file = (File) object;
									} else if (object instanceof String) {
										file = new File(object.toString());
									}

									// Parts are named by key plus index, so a two-item list under
									// tfiles yields tfiles0 and tfiles1; items may be File objects
									// or path strings.
									entity.addPart(key + i, new FileBody(file));
									LogUtil.show("key-values", " and value:"
											+ value);
								}
							}
						} else if ("tfile".equalsIgnoreCase(key)) {
							File file = null;
							if (value instanceof File) {
								file = (File) value;
							} else if (value instanceof String) {
								file = new File(value.toString());
							}
							entity.addPart(key, new FileBody(file));
							LogUtil.show("key-key", " and value:" + key);
							LogUtil.show("msg", "上传文件");
						} else {
							LogUtil.show("key-values", "key:" + key
									+ " and value:" + value);
							// Any other value is sent as text from its toString, encoded as UTF-8.
							entity.addPart(key, new StringBody(value
									.toString(), Charset.forName("UTF-8")));
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure while adding parts is only printed; the parts added so far are still
			// returned.
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	protected HttpEntity getEntity() throws UnsupportedEncodingException {
		// A map-backed packet always sends multipart here; with fmap null, as after the JSON
		// constructors, the body is the JSON text.
		if (fmap != null) {
			return getFileEntity();
		}
		LogUtil.show("request_data", mParamMap.toString());
		return new StringEntity(mParamMap.toString(), "UTF-8");
	}

	public void setFileUpProgress(CountingOutputStream.FileCountListener fileUpProgress) {
		this.mFileUpProgress = fileUpProgress;
	}

}
