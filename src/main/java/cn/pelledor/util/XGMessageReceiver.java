/*
 * Handles push-service callbacks. When a notification is displayed, its text is saved in
 * preferences under "notify". When one is tapped, its custom JSON payload supplies an order id
 * that opens the order comment screen. Pass-through text messages are read and logged, and the
 * registration and tag callbacks do nothing or only log, which produces no output while LogUtil's
 * switch is off.
 */
package cn.pelledor.util;

import android.content.Context;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.my.MyOrderCommentActivity;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义信鸽推送消息的接收。
 */
public class XGMessageReceiver extends XGPushBaseReceiver {

    // 通知被展示后触发的回调函数
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
        // A null result is ignored, so the stored text keeps its previous value.
        if (notifiShowedRlt == null) {
            return;
        }
        String notifyText = notifiShowedRlt.getContent();
        PrefManager.setPrefString("notify", notifyText);
    }

    // 通知被打开后触发的回调函数
    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult notifiClickedRlt) {
        // 获取自定义key-value
        String customContentString = notifiClickedRlt.getCustomContent();
        // Null or empty custom content means there is no payload to parse, so the tap opens
        // nothing.
        if (customContentString != null && customContentString.length() != 0) {
            try {
                // A missing order_id key makes optLong return 0, so the screen opens with the id
                // "0". Malformed JSON is caught and only its stack trace is printed.
                JSONObject customJsonObject = new JSONObject(
                        customContentString);
                //打开订单评价
                MyOrderCommentActivity.startMyOrderInfo(context, String.valueOf(customJsonObject.optLong("order_id")));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        LogUtil.show("RECEIVE");
    }

    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {
    }

    // 消息透传
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        LogUtil.show(text);
        message.getCustomContent();
        String content = message.getContent();
        message.getTitle();
        if (content != null) {
            "".equals(content);
        }
    }
}
