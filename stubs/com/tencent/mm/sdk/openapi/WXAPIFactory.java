/*
 * Stand-in for the WeChat SDK's WXAPIFactory: WeChat is never installed here, so the IWXAPI it
 * makes refuses registerApp and sendReq and reports support API 0. handleIntent hands a PayResp
 * built from the intent's extras "_wxapi_baseresp_errcode" (int) and "_wxapi_baseresp_errstr" to
 * the handler and returns true; without the errcode extra it returns false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Unlike the SDK, which builds the answer type named by the intent's command type, handleIntent
 * here always makes a PayResp. The appId and checkSignature arguments are ignored.
 */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NotInstalledApi();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalledApi();
    }

    private static class NotInstalledApi implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public int getWXAppSupportAPI() {
            return 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra("_wxapi_baseresp_errcode")) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
            resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
            handler.onResp(resp);
            return true;
        }
    }
}
