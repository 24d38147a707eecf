/*
 * Takes the intents WeChat sends back to the app and lets the SDK parse each one into a request or
 * a response. A sign-in response passes its code, error code and state to WechatAuthPlugin. The
 * page finishes on every path, so no screen stays open. onCreate handles the intent that launched
 * it and onNewIntent handles later ones; appId is the hook the pay subclass overrides.
 */
package com.obritro.moviegame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obritro.moviegame.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页：WeChat starts it with its answer; a sign-in answer goes to WechatAuthPlugin.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the page.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // An intent the SDK can't read calls neither onReq nor onResp, so the page closes here too.
        if (!WXAPIFactory.createWXAPI(this, appId(), false).handleIntent(intent, this)) {
            finish();
        }
    }

    protected String appId() {
        return WechatAuthPlugin.WECHAT_LOGIN_APP_ID;
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // Responses that are not sign-in answers are dropped here.
            WechatAuthPlugin.resolvePendingAuth(auth.code, auth.errCode, auth.state);
        }
        finish();
    }
}
