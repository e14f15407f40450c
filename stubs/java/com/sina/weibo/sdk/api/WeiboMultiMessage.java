// Stand-in for the Sina Weibo SDK's message of several parts (outside SDK).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
