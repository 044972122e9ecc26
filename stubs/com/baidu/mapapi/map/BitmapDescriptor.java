/* Stand-in for the Baidu map SDK's BitmapDescriptor: names an image by resource id or by a view; nothing is decoded. */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final int resId;
    View view;

    BitmapDescriptor(int resId, View view) {
        this.resId = resId;
        this.view = view;
    }

    /**
     * Only drops the view in this stub; there is no bitmap to free.
     */
    public void recycle() {
        view = null;
    }
}
