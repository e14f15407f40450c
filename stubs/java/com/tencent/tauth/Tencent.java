// Stand-in for the Tencent QQ SDK's entry point (outside SDK). It plays the QQ app: login
// completes at once with an openid made from the app id and the app's package, a new access
// token and its lifetime; shareToQzone completes for a bundle with a title and a target url.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	static final String EXPIRES_IN = "7776000";

	private final String appId;
	private final Context context;
	private String accessToken;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/** Login completes directly, so there is no activity result left to hand on. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/** Ends the session, so the next login asks again. */
	public void logout(Context context) {
		accessToken = null;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String openId = UUID.nameUUIDFromBytes((appId + ":" + context.getPackageName()).getBytes())
				.toString().replace("-", "").toUpperCase();
		accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		try {
			listener.onComplete(new JSONObject().put("openid", openId).put("access_token", accessToken)
					.put("expires_in", EXPIRES_IN));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		if (TextUtils.isEmpty(params.getString("title")) || TextUtils.isEmpty(params.getString("targetUrl"))) {
			listener.onError(new UiError("title and targetUrl are required"));
		} else {
			listener.onComplete(new JSONObject());
		}
	}
}
