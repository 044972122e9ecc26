/*
 * Gates every request on live connectivity and otherwise hands it to HttpEngineManager, returning
 * the engine id. Each accepted send also restarts a one-minute idle timer on a Handler; when it
 * fires, the shared HTTP client in WTHttpEngine is destroyed. With no network, the response packet
 * gets onNetError at once and no engine is created.
 */
package cn.pelledor.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.pelledor.GApp;
import cn.pelledor.network.WTNetWork;

public class BaseHttpRequest {
    protected static final int RELEASE_HC = 1;
    protected GApp mContext;
    protected Handler mHandler;
    protected String mKey;
    /**
     * Any message reaching this callback, whatever its code, tears down the shared client.
     */
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            releaseHttpClient();
            return true;
        }
    };

    public BaseHttpRequest(Context context) {
        // The cast requires the passed context to be the GApp instance; any other Context throws
        // ClassCastException.
        mContext = (GApp) context;
        // A Handler built without a Looper binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one, normally the main thread.
        mHandler = new Handler(mCallback);
    }

    /**
     * Failures while destroying the client are ignored, so this call never throws.
     */
    public void releaseHttpClient() {
        try {
            WTHttpEngine.destroyHC();
        } catch (Exception e) {
        }
    }

    public int sendPacket(Inpacket packet, OutPacket out, int cmd) {
        int engineId = -1;
        // On no connection the packet gets NO_NETWORK with taskId -1, and the method returns -1 to
        // show that no engine was started.
        if (!WTNetWork.isConnected(GApp.instance())) {
            try {
                packet.onNetError(WTHttpEngine.NO_NETWORK, "没有网络！", -1, cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // release the http client after a minute without requests
            if (mHandler.hasMessages(RELEASE_HC)) {
                mHandler.removeMessages(RELEASE_HC);
            }
            mHandler.sendEmptyMessageDelayed(RELEASE_HC, 60 * 1000);
            engineId = HttpEngineManager.createHttpEngine(out, packet, cmd);
        }
        return engineId;
    }
}
