/* Stand-in for the Baidu map SDK's Overlay: the base type of whatever BaiduMap.addOverlay puts on the map. */
package com.baidu.mapapi.map;

public class Overlay {
}
