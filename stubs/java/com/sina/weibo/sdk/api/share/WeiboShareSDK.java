// Stand-in for the Sina Weibo SDK's share entry point (outside SDK). It plays the Weibo app:
// sendRequest accepts a request whose message carries text, an image or a web page.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				WeiboMultiMessage message = request == null ? null : request.multiMessage;
				return message != null
						&& (message.textObject != null || message.imageObject != null || message.mediaObject != null);
			}
		};
	}
}
