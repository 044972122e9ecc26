/* Stand-in for ShareSDK's resource helper R: looks up the app's string resources and converts dp to pixels. */
package cn.sharesdk.framework.utils;

import android.content.Context;

public class R {
    /** The id of the app's string resource with this name, or 0 when there is none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
