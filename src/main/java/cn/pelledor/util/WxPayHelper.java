/*
 * Builds WeChat pay requests from the server's prepay reply. parser turns the reply JSON into a
 * WxPayInfo, and sendPayReq copies that into a PayReq and hands it to the WeChat API. The payment
 * result arrives later, and separately, in WXPayEntryActivity.onResp. genSign joins request pairs
 * and hashes them.
 */
package cn.pelledor.util;

import cn.pelledor.entry.WxPayInfo;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WxPayHelper {


    /**
     * Fields are copied one to one from the parsed reply. A false from sendReq is only logged, and
     * the caller is not told.
     */
    public void sendPayReq(IWXAPI msgApi, WxPayInfo result) {

        // PayReq's field names differ from WxPayInfo's, such as partnerId against partnerid, so
        // each field is mapped here by hand.
        PayReq req = new PayReq();
        req.appId = result.appId;
        req.partnerId = result.partnerid;
        req.prepayId = result.prepayid;
        req.nonceStr = result.noncestr;
        req.timeStamp = result.timestamp;
        req.packageValue = result.clientpackage;
        req.sign = result.sign;
        // sendReq reports only whether the request was handed off. The payment outcome comes
        // separately to WXPayEntryActivity.
        boolean isSend = msgApi.sendReq(req);
        if (isSend) {
            LogUtil.show("发送了");
        } else {
            LogUtil.show("还没发送");
        }

    }

    /**
     * Joins the pairs as name=value with '&' in list order, then hashes the result with SHA-1, so
     * the order changes the result. For example, [a=1, b=2] gives "a=1&b=2". The list must hold at
     * least one pair, or the last get throws.
     */
    private String genSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        // The loop stops one pair short of the end, so no '&' trails. With one pair it runs zero
        // times, and [a=1] gives "a=1".
        for (; i < params.size() - 1; i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append(params.get(i).getName());
        sb.append('=');
        sb.append(params.get(i).getValue());

        // Util.sha1 gives 40 lower-case hex characters, or null if hashing fails.
        String appSign = Util.sha1(sb.toString());
        LogUtil.show("genSign, sha1 = " + appSign);
        return appSign;
    }

    public WxPayInfo parser(String json) {
        WxPayInfo info = null;
        // Null or empty input shows a toast and returns null. Malformed JSON returns null without
        // a toast.
        if (json == null || "".equals(json)) {
            ToastUtil.showShort("请求参数失败");
            return null;
        }
        try {

            // Text that is not a JSON object, such as "abc" or "[1]", throws here and ends at the
            // final return null.
            JSONObject obj = new JSONObject(json);
            if (obj != null) {
                info = new WxPayInfo();
                // optString fills missing keys with an empty string, so no field of info is null.
                // The reply key "package" is stored in clientpackage.
                info.appId = obj.optString("appid");
                info.noncestr = obj.optString("noncestr");
                info.clientpackage = obj.optString("package");
                info.partnerid = obj.optString("partnerid");
                info.prepayid = obj.optString("prepayid");
                info.sign = obj.optString("sign");
                info.timestamp = obj.optString("timestamp");
                return info;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

}
