/*
 * Stand-in for the Tencent XG push SDK's XGPushBaseReceiver: turns broadcast intents into its
 * callbacks. Nothing sends them unless a test does:
 * - action com.tencent.android.tpush.action.PUSH_MESSAGE, extras "title", "content",
 *   "custom_content" -> onTextMessage;
 * - action com.tencent.android.tpush.action.FEEDBACK, extra "type" = "clicked" or "showed", with
 *   "content" / "custom_content" -> onNotifactionClickedResult (custom content) or
 *   onNotifactionShowedResult (content).
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.tencent.android.tpush.action.PUSH_MESSAGE".equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        } else if ("com.tencent.android.tpush.action.FEEDBACK".equals(action)) {
            String type = intent.getStringExtra("type");
            if ("clicked".equals(type)) {
                onNotifactionClickedResult(context, new XGPushClickedResult(intent.getStringExtra("custom_content")));
            } else if ("showed".equals(type)) {
                onNotifactionShowedResult(context, new XGPushShowedResult(intent.getStringExtra("content")));
            }
        }
    }

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
