/*
 * Reuses the parent's intent handling under the payment app id. For a pay-type response it passes
 * only the error code to PayNativePlugin; other responses are dropped and the page finishes either
 * way.
 */
package com.obritro.moviegame.wxapi;

import com.obritro.moviegame.PayNativePlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付回调页：WeChat starts it with the payment result, which goes to PayNativePlugin.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    protected String appId() {
        return PayNativePlugin.WECHAT_APP_ID;
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayNativePlugin.resolvePendingWechat(resp.errCode);
        }
        finish();
    }
}
