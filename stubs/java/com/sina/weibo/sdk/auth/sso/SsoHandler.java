// Stand-in for the Sina Weibo SDK's single sign-on (outside SDK). It plays the Weibo app:
// authorize completes at once with a uid made from the app key and the app's package, a new
// access token and its lifetime.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
	static final String EXPIRES_IN = "157679999";

	private final Activity activity;
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		long bits = UUID.nameUUIDFromBytes((authInfo.getAppKey() + ":" + activity.getPackageName()).getBytes())
				.getMostSignificantBits();
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(1000000000L + (bits & Long.MAX_VALUE) % 9000000000L));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}

	/** authorize completes directly, so there is no activity result left to hand on. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
