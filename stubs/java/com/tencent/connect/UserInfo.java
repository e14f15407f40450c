// Stand-in for the Tencent QQ SDK's user info call (outside SDK): completes with a user object
// (nickname, figureurl_qq_2) made from the token's openid; a token without openid or access token is an error.
package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		String openId = token.getOpenId();
		if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token.getAccessToken())) {
			listener.onError(new UiError("no openid or access token"));
			return;
		}
		try {
			listener.onComplete(new JSONObject()
					.put("nickname", "QQ " + openId.substring(0, Math.min(6, openId.length())))
					.put("figureurl_qq_2", "http://service.example/qq/" + openId + ".png"));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}
}
