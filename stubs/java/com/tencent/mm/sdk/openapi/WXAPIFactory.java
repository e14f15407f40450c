// Stand-in for the Weixin SDK's API factory (outside SDK). The API it makes plays the Weixin app:
// sendReq answers by starting <app package>.wxapi.WXEntryActivity with the response in the intent
// (a sign-in response with a new code, or a share response), and handleIntent reads it back.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {
	private static final String EXTRA_TYPE = "_wxapi_resp_type";
	private static final String EXTRA_TRANSACTION = "_wxapi_resp_transaction";
	private static final String EXTRA_CODE = "_wxapi_resp_code";
	private static final String EXTRA_STATE = "_wxapi_resp_state";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Answers true even with no Weixin app present, and checkSignature is ignored; the
				// Weixin SDK registers with the installed Weixin app.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// Instead of opening the Weixin app as the SDK does, the stub answers at once by
				// starting the app's own WXEntryActivity.
				String packageName = context.getPackageName();
				Intent intent = new Intent().setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
				intent.putExtra(EXTRA_TRANSACTION, req.transaction);
				if (req instanceof SendAuth.Req) {
					intent.putExtra(EXTRA_TYPE, "auth");
					intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
					intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				} else if (req instanceof SendMessageToWX.Req && ((SendMessageToWX.Req) req).message != null) {
					intent.putExtra(EXTRA_TYPE, "share");
				} else {
					return false;
				}
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
				BaseResp resp;
				if ("auth".equals(type)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra(EXTRA_CODE);
					auth.state = intent.getStringExtra(EXTRA_STATE);
					resp = auth;
				} else if ("share".equals(type)) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
