/*
 * Keeps a registry of running WTHttpEngine tasks so requests can be started, looked up and
 * cancelled by the integer id each engine gets at construction. createHttpEngine registers an
 * engine and runs it on the shared thread pool. The engine removes itself from the registry when
 * it finishes or is cancelled, and cancelAll also tears down the shared HttpClient.
 */
package cn.pelledor.network.http;

import cn.pelledor.network.http.core.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpEngineManager {
	private HttpEngineManager() {
		super();
	}

	/**
	 * Shared by every thread that starts or finishes an engine; adds and object removals lock on
	 * the list itself.
	 */
	private final static List<WTHttpEngine> engineList = new ArrayList<WTHttpEngine>(
			0);

	/**
	 * 取消所有请求并销毁HttpClient
	 */
	public static void cancelAll() {
		for (WTHttpEngine engine : engineList) {
			engine.cancel(true);
		}
		// Shuts down the shared client's connections; the next request lazily builds a new client.
		WTHttpEngine.destroyHC();
		engineList.clear();
	}

	public static WTHttpEngine getHttpEng(int engId) {
		for (WTHttpEngine engine : engineList) {
			if (engine.mId == engId) {
				return engine;
			}
		}
		// Also null once the engine has finished, because completion removes it from the list.
		return null;
	}

	/**
	 * 按引擎Id取消请求，先从列表中移除再中断请求
	 * 
	 * @param engId
	 *            Http引擎Id
	 * @param mayInterruptIfRunning
	 *            是否中断正在执行的任务
	 * @return 是否取消成功，未找到引擎时返回false
	 */
	public static boolean cancelById(int engId, boolean mayInterruptIfRunning) {
		WTHttpEngine engine = getHttpEng(engId);
		if (engine != null) {
			removeWhenEnd(engine);
			engine.abortHttpRequest();
			return engine.cancel(mayInterruptIfRunning);
		} else {
			return false;
		}
	}

	protected static void removeWhenEnd(int engId) {
		Iterator<WTHttpEngine> iterator = engineList.iterator();
		while (iterator.hasNext()) {
			WTHttpEngine engine = iterator.next();
			if (engine.mId == engId) {
				iterator.remove();
				return;
			}
		}
	}

	protected static void removeWhenEnd(WTHttpEngine engine) {
		synchronized (engineList) {
			if (engineList.contains(engine)) {
				engineList.remove(engine);
			}
		}
	}

	/**
	 * Http引擎创建处，所有的请求在此发起
	 * 
	 * @param outPackage
	 *            请求服务器需要的信息数据封装对象
	 * @param in
	 *            响应对象
	 */
	public static int createHttpEngine(OutPacket outPackage, Inpacket in,
			int token) {
		WTHttpEngine engine = new WTHttpEngine(in, token);
		synchronized (engineList) {
			engineList.add(engine);
		}
		engine.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, outPackage);
		return engine.getId();
	}

	public static void createHttpEngineRunSameThread(OutPacket outPackage,
			Inpacket in, int token) {
		WTHttpEngine engine = new WTHttpEngine(in, token);
		// Runs the whole request and its callbacks on the caller's thread; the engine is never
		// registered, so cancelById cannot reach it.
		engine.onPostExecute(engine.doInBackground(outPackage));
	}

	/**
	 * 连续后续数据请求，当前为空实现
	 * 
	 * @param engId
	 *            需要连续请求的Http引擎Id
	 * @param token
	 *            连续请求的Token
	 */
	public static void contius(int engId, int token) {
	}

	@Override
	protected void finalize() throws Throwable {
		if (engineList.size() > 0) {
			engineList.clear();
		}
		super.finalize();
	}
}
