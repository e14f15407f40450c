// Stand-in for the Sina Weibo SDK's access token (outside SDK), read from a sign-in bundle.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private final String uid;
	private final String token;
	private final long expiresAt;

	private Oauth2AccessToken(String uid, String token, long expiresAt) {
		this.uid = uid;
		this.token = token;
		this.expiresAt = expiresAt;
	}

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return null;
		}
		long expiresIn;
		try {
			expiresIn = Long.parseLong(values.getString("expires_in", "0"));
		} catch (NumberFormatException e) {
			expiresIn = 0;
		}
		// Only uid, token and expiry are kept; the Weibo SDK's token also holds a refresh token.
		return new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"),
				System.currentTimeMillis() + expiresIn * 1000);
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}
}
