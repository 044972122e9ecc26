/* Stand-in for the WeChat SDK's WXMediaMessage: a message to share, with its media object. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
