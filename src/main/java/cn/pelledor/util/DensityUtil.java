/*
 * One static helper that scales dp by screen density.
 */
package cn.pelledor.util;

import cn.pelledor.GApp;

public class DensityUtil {

    /**
     * Converts dp to pixels with the application's display density, rounded.
     */
    public static int dip2px(float dpValue) {
        float scale = GApp.instance().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds: 3 dp at 1.5 gives 5 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
