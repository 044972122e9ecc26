/*
 * A ShareContentCustomizeCallback whose onShare leaves the share parameters unchanged for every
 * platform.
 */
package cn.pelledor.third;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class ShareContentCustomize implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}

}
