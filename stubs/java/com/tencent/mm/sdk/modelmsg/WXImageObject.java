// Stand-in for the Weixin SDK's image message content (outside SDK).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public final Bitmap image;

	public WXImageObject(Bitmap image) {
		this.image = image;
	}
}
