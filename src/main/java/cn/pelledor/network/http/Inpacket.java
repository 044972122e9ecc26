/*
 * Receiver contract for one request: the engine feeds the body to one httpResponse variant, chosen
 * by useCache, then passes that call's last return value to onSuccessful, or reports onNetError or
 * onCancel.
 */
package cn.pelledor.network.http;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Inpacket {
	/**
	 * 
	 * @param byteBuffer
	 *            {@link ByteBuffer#flip()} already called
	 */
	public Object httpResponse(ByteBuffer byteBuffer, String encoding,
			int lasttoken);

	/**
	 * 
	 * @param len
	 *            本次读取的字节数
	 * @param isEnd
	 *            是否已读完全部数据
	 * @throws IOException
	 */
	public Object httpResponse(byte bodyData[], int len, boolean isEnd,
			String encoding, int token) throws IOException;

	public void onSuccessful(Object obj, int engId, int lasttoken);

	void onNetError(int error, String reason, int engId, int token);

	void onCancel(int token);

	/**
	 * 返回true时先缓存整个响应再一次性回调httpResponse(ByteBuffer, ...)，否则按块回调
	 */
	public boolean useCache();

	/**
	 * progress is the integer percentage of the known content length received so far.
	 */
	void onProgressUp(int progress, long length, int token);
}
