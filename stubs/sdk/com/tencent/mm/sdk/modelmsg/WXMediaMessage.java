// Stand-in for the WeChat SDK's shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;

	/** Nothing is sent, so the media object is not kept. */
	public WXMediaMessage(IMediaObject mediaObject) {
	}
}
