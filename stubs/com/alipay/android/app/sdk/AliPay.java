/*
 * Stand-in for the Alipay SDK's AliPay: no payment is ever made here. pay returns Alipay's
 * "user cancelled" result, resultStatus={6001};memo={用户中途取消};result={}.
 * Test hook: setResultForTest(String) makes pay return the given raw result instead (e.g.
 * "resultStatus={9000};memo={};result={...}"); null restores the cancelled result. Only tests call it.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    private static final String CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";
    private static volatile String resultForTest;

    public AliPay(Activity activity, Handler handler) {
    }

    public String pay(String orderInfo) {
        String result = resultForTest;
        return result != null ? result : CANCELLED;
    }

    /** Test hook: the raw result that pay returns from now on; null restores the cancelled result. */
    public static void setResultForTest(String result) {
        resultForTest = result;
    }
}
