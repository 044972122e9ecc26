/*
 * Runs one HTTP request as an AsyncTask. doInBackground asks the OutPacket for a request, executes
 * it on a lazily built client shared by all engines, and streams the body to the Inpacket through
 * MyResponseHandler. The handler and the error paths record responseCode and errorMsg on the
 * background thread, and onPostExecute reads them to choose between onSuccessful and onNetError.
 * Engines are registered in HttpEngineManager and remove themselves on completion or cancellation.
 */
package cn.pelledor.network.http;

import cn.pelledor.GApp;
import cn.pelledor.network.WTNetWork;
import cn.pelledor.network.http.core.AsyncTask;
import cn.pelledor.network.http.packet.CodeFilter;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class WTHttpEngine extends AsyncTask<OutPacket, Integer, Object> {
	private static final String TAG = "HttpEngine";
	public static final int NO_NETWORK = -1000;
	public static final int OTHER_ERROR = -999;
	private final Inpacket mInpacket;
	private int mToken;
	/** 引擎ID */
	protected int mId;
	public static final String ENCODING_UTF8 = "UTF-8";
	/**
	 * Static counter behind engine ids; ids start at 1 and rise by one with each construction.
	 */
	private static int mInstanceCount = 0;
	private static DefaultHttpClient httpClient;
	HttpUriRequest mHttpUriRequest;
	/**
	 * Written on the background thread with the HTTP status or a marker such as NO_NETWORK or
	 * OTHER_ERROR, then read in onPostExecute; it stays 0 if execution fails with
	 * ClientProtocolException.
	 */
	private int responseCode;
	/**
	 * Body length from the response entity, negative when unknown; it is also reported with each
	 * progress update.
	 */
	long responseContentLength;
	private String errorMsg = null;

	protected WTHttpEngine(Inpacket receiver, int token) {
		super();
		if (receiver == null) {
			throw new RuntimeException("OutPacket and Inpacke must not null");
		} else {
			mInpacket = receiver;
		}
		mInstanceCount++;
		mId = mInstanceCount;
		mToken = token;
	}

	public int getId() {
		return mId;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		LogUtil.show(TAG, "onCancelled");
		mInpacket.onCancel(mToken);
		// Removal by id here covers cancellation paths that never reach onPostExecute.
		HttpEngineManager.removeWhenEnd(mId);
	}

	public void abortHttpRequest() {
		LogUtil.show(TAG, "abortHttpRequest");
		if (mHttpUriRequest != null) {
			// Aborting the request in flight makes a blocked execute or body read fail, so the
			// background thread can finish.
			mHttpUriRequest.abort();
			mHttpUriRequest = null;
		}
	}

	/**
	 * 请求完成，回调接口处理数据
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// Cancelled engines get no result callbacks here; the receiver hears of them through
		// onCancelled.
		if (!isCancelled()) {
			HttpEngineManager.removeWhenEnd(this);
			if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
				mInpacket.onSuccessful(result, mId, mToken);
				if (result != null) {
					// The result is treated as a ResultData, and its code and message go to
					// CodeFilter after the receiver is told of success.
					ResultData res = (ResultData) result;
					CodeFilter.code(res.code, res.messageDes);
				}
			} else {
				// The error code is OTHER_ERROR when the handler returned null, as for a 404
				// reply, and responseCode otherwise. For example, a socket timeout gives 408,
				// since doInBackground then returns 0. An empty 200 body always reports 204.
				int code = OTHER_ERROR;
				if (result == null) {
					code = OTHER_ERROR;
				} else {
					code = responseCode;
				}
				if (responseCode == HttpStatus.SC_NO_CONTENT) {
					code = HttpStatus.SC_NO_CONTENT;
				}
				mInpacket.onNetError(code, errorMsg, mId, mToken);
			}
			mHttpUriRequest = null;
		}
	}

	/**
	 * 开始网络连接
	 */
	@Override
	protected Object doInBackground(OutPacket... params) {
		LogUtil.show(TAG, "doInBackground start conntection ");
		try {
			final OutPacket outPacket = params[0];
			DefaultHttpClient httpclient = getHttpClient();
			mHttpUriRequest = outPacket.getRequest();
			final int time = outPacket.getTimeOut();
			// The client already uses DEFAULT_TIMEOUT, so only a different value is set on this
			// request's own params.
			if (time != OutPacket.DEFAULT_TIMEOUT) {
				HttpParams requestParams = mHttpUriRequest.getParams();
				requestParams.setParameter("http.connection.timeout", time);
				requestParams.setParameter("http.socket.timeout", time);
			}
			// A cancel that lands before execute skips the network call; otherwise the handler's
			// return value becomes the result.
			return isCancelled() ? 0 : httpclient.execute(mHttpUriRequest,
					new MyResponseHandler());
		} catch (ClientProtocolException e) {
			LogUtil.show(TAG, e.toString());
		} catch (SocketTimeoutException e) {
			LogUtil.show(TAG, e.toString());
			responseCode = HttpStatus.SC_REQUEST_TIMEOUT;
		} catch (IOException e) {
			LogUtil.show(TAG, e.toString());
			e.printStackTrace();
			responseCode = HttpStatus.SC_NOT_FOUND;
		} catch (Exception e) {
			LogUtil.show(TAG, e.toString());
			responseCode = OTHER_ERROR;
		}
		// Reached only after a failure: lost connectivity overrides any code set above with
		// NO_NETWORK.
		if (!WTNetWork.isConnected(GApp.instance())) {
			responseCode = NO_NETWORK;
		}
		return 0;
	}

	// 登录请求后保存并同步Cookie
	private void synCookies() {
		try {
			DefaultHttpClient httpclient = getHttpClient();

			String urlPath = mHttpUriRequest.getURI().toURL().toString();
			// Only the sign-in response stores cookies: the client's cookies are saved, then read
			// back and pushed to the app.
			if (!urlPath.contains("/auth?t=sign_in")) {
				return;
			}

			Utils.saveCookies(httpclient.getCookieStore().getCookies());
			String[] localCookies = Utils.getLocalCookies();

			LogUtil.show("wthttpengine==cookie" + localCookies);
			GApp.instance().synCookies(localCookies);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mInpacket != null)
			mInpacket.onProgressUp(values[0], responseContentLength, mToken);
	}

	/** 创建一个HttpClient */
	private static synchronized DefaultHttpClient getHttpClient() {
		// Synchronized so that concurrent engines build a single client, which lasts until
		// destroyHC; the next call after that builds another.
		if (httpClient == null) { // 整个应用共用一个HttpClient实例
			HttpParams params = new BasicHttpParams();
			/** 设置连接管理器的超时 */
			ConnManagerParams.setTimeout(params, OutPacket.DEFAULT_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, OutPacket.DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, OutPacket.DEFAULT_TIMEOUT);
			// At most five connections per host and five in total, so further concurrent requests
			// wait for a free connection, up to the manager timeout.
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(5));
			// Max connections allowed
			ConnManagerParams.setMaxTotalConnections(params, 5);
			HttpProtocolParams.setUseExpectContinue(params, true);// 单是否期望服务端每一批数据的反馈。如果设置为true并且POST的数据将达到一定的长度，HttpClient只在发送Header和之后完全等待，直至消息体首次确认从服务器接收。
			HttpConnectionParams.setStaleCheckingEnabled(params, false);// 设置是否尽可能确切的测试连接状态，这将有助于防止write操作因为失败而需要重发。
			/** 设置HTTP协议的版本 */
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");
			// Set HttpClient to not be redirecting by default:
			HttpClientParams.setRedirecting(params, false);// 重定向
			HttpConnectionParams.setTcpNoDelay(params, true);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			httpClient = new DefaultHttpClient(manager, params);

		}
		return httpClient;

	}

	public static DefaultHttpClient getDefaultHttpClient() {
		return httpClient;
	}

	/**
	 * Grows the buffer only when the extra bytes will not fit. The new capacity is the larger of
	 * double the old one and position plus extra, capped at Integer.MAX_VALUE. For example,
	 * capacity 1048576, position 1046000 and extra 7168 give 2097152. The old content is flipped
	 * and copied, which leaves the new buffer positioned after it for further puts.
	 */
	private static ByteBuffer ensureCapacity(ByteBuffer buf, int extra) {
		if (buf.remaining() >= extra) {
			return buf;
		}
		long needed = (long) buf.position() + extra;
		long newCap = Math.max((long) buf.capacity() * 2, needed);
		if (newCap > Integer.MAX_VALUE) {
			newCap = Integer.MAX_VALUE;
		}
		ByteBuffer bigger = ByteBuffer.allocate((int) newCap);
		((Buffer) buf).flip();
		bigger.put(buf);
		return bigger;
	}

	static synchronized void destroyHC() {
		try {
			if (httpClient != null) {
				// Shutting down the connection manager closes pooled connections; nulling the
				// field lets getHttpClient rebuild on demand.
				httpClient.getConnectionManager().shutdown();
				httpClient = null;

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Runs inside execute on the background thread, so a reply is fully consumed before execute
	 * returns, and its return value becomes doInBackground's result.
	 */
	private final class MyResponseHandler implements ResponseHandler<Object> {
		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			Object result = null;
			synCookies();
			responseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Non-success replies have their body logged and consumed; they yield a null result,
			// and the real status stays in responseCode.
			if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_PARTIAL_CONTENT) {
				if (entity != null) {
					LogUtil.show(TAG, "" + EntityUtils.toString(entity));
					entity.consumeContent();
				}
				return result;
			}
			responseContentLength = entity.getContentLength();
			// An empty success body is recorded as 204, so onPostExecute reports it through
			// onNetError.
			if (responseContentLength == 0) {
				responseCode = HttpStatus.SC_NO_CONTENT;
				return result;
			}
			byte[] buffer = new byte[7 * 1024];
			InputStream in = entity.getContent();

			final int actual = (int) responseContentLength;
			int total = 0, bytesRead;
			boolean useCache = mInpacket.useCache();
			// charset
			String charset = ENCODING_UTF8;
			try {
				charset = EntityUtils.getContentCharSet(entity);
			} catch (Exception ex) {
			}
			if (charset == null) {
				charset = ENCODING_UTF8;
			}
			// Cached mode collects the whole body before making one call to the ByteBuffer
			// variant; streaming mode hands each chunk of at most 7168 bytes to the receiver as it
			// arrives.
			if (useCache) {
				// 缓冲区至少分配1MB，按实际读取的数据扩容
				ByteBuffer cacheBuffer = ByteBuffer.allocate(1024 * 1024);
				while (isCancelled() == false) {
					bytesRead = in.read(buffer);
					if (bytesRead == -1) {
						break;
					}
					total += bytesRead;
					cacheBuffer = ensureCapacity(cacheBuffer, bytesRead);
					cacheBuffer.put(buffer, 0, bytesRead);
					// Progress is the integer percentage received, so 3584 of 7168 bytes gives 50;
					// when the length is unknown, no progress is reported.
					if (responseContentLength > 0)
						publishProgress((int) (total * 100 / responseContentLength));
				}
				((Buffer) cacheBuffer).flip();
				if (!isCancelled())
					result = mInpacket.httpResponse(cacheBuffer, charset,
							mToken);
			} else {
				while (isCancelled() == false) {
					bytesRead = in.read(buffer);
					if (bytesRead == -1) {
						// With an unknown length, the end is signalled by an extra call with zero
						// bytes; with a known length, the last chunk already carries isEnd once
						// total reaches the content length.
						if (responseContentLength < 0)
							result = mInpacket.httpResponse(buffer, 0, true,
									charset, mToken);
						break;
					}
					total += bytesRead;
					result = mInpacket.httpResponse(buffer, bytesRead,
							total == responseContentLength, charset, mToken);
					if (responseContentLength > 0)
						publishProgress((int) (total * 100 / responseContentLength));
				}
			}
			return result;
		}
	}
}
