/*
 * Stand-in for the Alipay SDK's AliPay: no payment is ever made here. pay returns Alipay's
 * "user cancelled" result, resultStatus={6001};memo={用户中途取消};result={}.
 * Test hook: setResultForTest(String) makes pay return the given raw result instead (e.g.
 * "resultStatus={9000};memo={};result={...}"); null restores the cancelled result. Only tests call it.
 * With a paid result (9000) set, pay first does what Alipay's server does for a payment: it posts
 * the order string's out_trade_no and total_fee to its notify_url (the merchant's server).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliPay {
    private static final String CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";
    private static volatile String resultForTest;

    public AliPay(Activity activity, Handler handler) {
    }

    public String pay(String orderInfo) {
        String result = resultForTest;
        if (result != null && result.contains("resultStatus={9000}")) {
            // Runs on the caller's thread before pay returns, so pay blocks until the POST ends;
            // Alipay's own server sends its notification apart from the app.
            notifyMerchant(orderInfo);
        }
        return result != null ? result : CANCELLED;
    }

    /** Test hook: the raw result that pay returns from now on; null restores the cancelled result. */
    public static void setResultForTest(String result) {
        resultForTest = result;
    }

    /** Alipay's server notification of the paid order: a form POST to the order's notify_url. */
    private static void notifyMerchant(String orderInfo) {
        String url = field(orderInfo, "notify_url");
        if (url == null) {
            return;
        }
        // Alipay's notification carries more fields and a signature; this form has only these
        // three and is unsigned.
        String form = "out_trade_no=" + URLEncoder.encode(String.valueOf(field(orderInfo, "out_trade_no")), StandardCharsets.UTF_8)
                + "&total_fee=" + URLEncoder.encode(String.valueOf(field(orderInfo, "total_fee")), StandardCharsets.UTF_8)
                + "&trade_status=TRADE_SUCCESS";
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URLDecoder.decode(url, StandardCharsets.UTF_8)).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            c.getInputStream().readAllBytes();
            c.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A field of the order string: key="value" pairs joined by &. */
    private static String field(String orderInfo, String key) {
        Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(orderInfo);
        return m.find() ? m.group(1) : null;
    }
}
