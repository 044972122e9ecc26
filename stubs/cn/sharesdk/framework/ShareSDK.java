/* Stand-in for ShareSDK's ShareSDK: there is no sharing service to set up, so every call does nothing. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }
}
