/*
 * Tracks device connectivity as a static network type that the broadcast receiver refreshes and
 * then pushes to the application. checkNetWork reads the active network, records NONE, WIFI or
 * MOBILE, and on loss of network asks the app's HTTP manager to drop its client. isConnected
 * queries the system directly instead of reading the cached type.
 */
package cn.pelledor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.pelledor.GApp;
import cn.pelledor.util.LogUtil;

public class WTNetWork extends BroadcastReceiver {
    private static final String TAG = "wtnetwork";

    /**
     * Shared by all callers and starts as NONE, so isNetConnected reports false until checkNetWork
     * has run at least once.
     */
    private static NET_TYPE mNetType = NET_TYPE.NONE;

    /**
     * A null active network or one that is not available both give NONE; a Wi-Fi type gives WIFI
     * and every other type, such as ethernet, is counted as MOBILE.
     */
    public static void checkNetWork(Context context) {
        LogUtil.show(TAG, "checkNetWork");
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        GApp app = GApp.instance();
        if (info != null) {
            if (!info.isAvailable()) {
                mNetType = NET_TYPE.NONE;
                // GApp.instance() can be null early in startup, so the client release is skipped
                // then.
                if (app != null) {
                    app.getWtHttpManager().releaseHttpClient();
                }
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    mNetType = NET_TYPE.WIFI;
                } else {
                    mNetType = NET_TYPE.MOBILE;
                }
            }
        } else {
            mNetType = NET_TYPE.NONE;
            if (app != null) {
                app.getWtHttpManager().releaseHttpClient();
            }

        }
    }

    public static NET_TYPE getNetType() {
        return mNetType;
    }

    public static boolean isNetConnected() {
        return (mNetType != NET_TYPE.NONE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check must run first so the notification carries the freshly computed type rather
        // than the previous one.
        checkNetWork(context);
        GApp.instance().notifyNetWork(mNetType);
    }

    /**
     * Uses isConnected rather than isAvailable and neither reads nor updates mNetType.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }


    /**
     * 网络类型
     */
    public enum NET_TYPE {
        NONE,
        WIFI,
        MOBILE,
    }

    /**
     * 网络状态
     */
    public interface OnNetWorkNotifiy {
        void onNetNotify(NET_TYPE type);
    }
}
