// Stand-in for the Sina Weibo SDK's web page message part (outside SDK).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public String defaultText;
	public String actionUrl;
	public Bitmap thumbImage;

	public void setThumbImage(Bitmap thumb) {
		thumbImage = thumb;
	}
}
