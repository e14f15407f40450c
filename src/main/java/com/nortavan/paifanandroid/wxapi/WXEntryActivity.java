/*
 * Acts as the activity that the Weixin SDK answers into. It hands its launching intent to a new
 * API object with itself as the handler, then finishes at once so it never stays on screen. The
 * outcome goes through onResp into ApplicationStates.
 */
package com.nortavan.paifanandroid.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.nortavan.paifanandroid.states.ApplicationStates;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives the Weixin responses. A login response leaves its code, a share response leaves
 * "SendMessageToWX.Resp" in ApplicationStates.setWeixinCode, where LoginActivity.onResume and
 * ArticleDetailActivity.onResume read it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same app id that the app registers is used, and this activity receives the parsed
        // response as the handler.
        WXAPIFactory.createWXAPI(this, ApplicationStates.WEIXIN_APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type leave the stored value unchanged.
        if (resp instanceof SendAuth.Resp) {
            ApplicationStates.setWeixinCode(((SendAuth.Resp) resp).code);
        } else if (resp instanceof SendMessageToWX.Resp) {
            // This fixed marker lets a reader tell a finished share apart from a login code.
            ApplicationStates.setWeixinCode("SendMessageToWX.Resp");
        }
    }
}
