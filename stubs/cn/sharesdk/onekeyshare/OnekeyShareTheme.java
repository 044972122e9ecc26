/* Stand-in for ShareSDK onekeyshare's OnekeyShareTheme: the share menu's look. */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    SKYBLUE,
    CLASSIC
}
