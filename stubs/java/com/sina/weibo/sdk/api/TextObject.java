// Stand-in for the Sina Weibo SDK's text message part (outside SDK).
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
