/*
 * Stand-in for ShareSDK onekeyshare's OnekeyShare: keeps the share settings; there is no share
 * service, so show(Context) reports the share cancelled, onCancel(null, 9) (9: share action), to
 * the callback set with setCallback, on the main looper. As a PlatformActionListener itself it
 * passes each outcome on to its own callback, if any.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare implements PlatformActionListener {
    private static final int ACTION_SHARE = 9;

    private final HashMap<String, Object> settings = new HashMap<>();
    private final List<String> hiddenPlatforms = new ArrayList<>();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String title) {
        settings.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        settings.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        settings.put("text", text);
    }

    public void setImagePath(String imagePath) {
        settings.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        settings.put("url", url);
    }

    public void setComment(String comment) {
        settings.put("comment", comment);
    }

    public void setSite(String site) {
        settings.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        settings.put("siteUrl", siteUrl);
    }

    public void setVenueName(String venueName) {
        settings.put("venueName", venueName);
    }

    public void setSilent(boolean silent) {
        settings.put("silent", silent);
    }

    public void setPlatform(String platform) {
        settings.put("platform", platform);
    }

    public void setTheme(OnekeyShareTheme theme) {
        settings.put("theme", theme);
    }

    public void setDialogMode() {
        settings.put("dialogMode", true);
    }

    public void disableSSOWhenAuthorize() {
        settings.put("disableSSO", true);
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        // This callback is only stored and never called, unlike ShareSDK's OnekeyShare, which
        // calls onShare for each chosen platform before sharing.
        customizeCallback = callback;
    }

    /**
     * The context, the stored settings and the hidden platforms are ignored here, while ShareSDK's
     * show opens a share menu built from them, without the hidden platforms.
     */
    public void show(Context context) {
        final PlatformActionListener listener = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCancel(null, ACTION_SHARE);
            }
        });
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        if (callback != null && callback != this) {
            callback.onComplete(platform, action, result);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable error) {
        if (callback != null && callback != this) {
            callback.onError(platform, action, error);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (callback != null && callback != this) {
            callback.onCancel(platform, action);
        }
    }
}
