/*
 * Opens a WeChat customer-service chat for the page. The method registers the sign-in app id with
 * the SDK, checks that WeChat is installed, and builds the request from the call's corpId and url.
 * It resolves as soon as the SDK accepts the request, so it reports nothing about what happens in
 * the chat afterwards.
 */
package com.obritro.moviegame;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信客服插件（Android）。JS 名：WechatCustomerService，调用 open({corpId, url})
 * 打开企业微信客服会话。
 */
@CapacitorPlugin(name = "WechatCustomerService")
public class WechatCustomerServicePlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        // A fresh SDK handle is created and registered on every call, so nothing is kept between
        // calls.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), WechatAuthPlugin.WECHAT_LOGIN_APP_ID, true);
        api.registerApp(WechatAuthPlugin.WECHAT_LOGIN_APP_ID);
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信。");
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = call.getString("corpId");
        req.url = call.getString("url");
        // An empty string counts as missing, but this check comes after the installed check.
        if (req.corpId == null || req.corpId.isEmpty() || req.url == null || req.url.isEmpty()) {
            call.reject("微信客服参数缺失（corpId/url）。");
            return;
        }
        if (!api.sendReq(req)) {
            call.reject("微信唤起失败（sendReq 返回 false）。");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("opened", true);
        call.resolve(ret);
    }
}
