/* Stand-in for ShareSDK's WechatFavorite platform: only its name, used to hide it from the share menu. */
package cn.sharesdk.wechat.favorite;

/**
 * Unlike ShareSDK's WechatFavorite, this class does not extend Platform.
 */
public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
