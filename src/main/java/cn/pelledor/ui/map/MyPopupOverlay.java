/*
 * Declares an empty subclass of the Baidu map Overlay with no added behaviour.
 */
package cn.pelledor.ui.map;

import com.baidu.mapapi.map.Overlay;

public class MyPopupOverlay extends Overlay {
}
