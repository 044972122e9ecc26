/*
 * Stand-in for the Tencent XG push SDK's XGPushManager: registration always succeeds, answering
 * onSuccess(token, 0) on the main looper with this device's token (made here, see CacheManager).
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.android.tpush.service.cache.CacheManager;

public class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        final String token = CacheManager.getRegisterInfo(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess(token, 0);
            }
        });
    }
}
