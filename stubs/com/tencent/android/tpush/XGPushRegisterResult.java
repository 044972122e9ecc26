/* Stand-in for the Tencent XG push SDK's XGPushRegisterResult: a callback parameter type only. */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
