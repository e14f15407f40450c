// Stand-in for the Sina Weibo SDK's image message part (outside SDK).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public Bitmap image;

	public void setImageObject(Bitmap image) {
		this.image = image;
	}
}
