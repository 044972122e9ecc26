/* Stand-in for the Baidu map SDK's Overlay: the base type of whatever BaiduMap.addOverlay puts on the map. */
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap map;

    /** Takes this overlay off the map it was added to. */
    public void remove() {
        if (map != null) {
            map.remove(this);
            map = null;
        }
    }
}
