// Stand-in for the Weixin SDK's shared message (outside SDK).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	/** What a message carries: a web page or an image. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
	public Bitmap thumbImage;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		thumbImage = thumb;
	}
}
