/*
 * Runs WeChat login for JavaScript as the WechatAuth plugin. sendAuthReq checks the requested
 * state, sends a snsapi_userinfo SendAuth request and keeps the call alive; the WeChat callback
 * later ends it through resolvePendingAuth. The static GUARD holds the pending PendingAuth. begin
 * returns any request it replaces, while abort and onResponse tell the caller whether it still
 * owns the pending entry. Whichever path owns a pending call rejects or resolves it and then calls
 * finish.
 */
package com.obritro.moviegame;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信原生授权插件（Android）。JS 名：WechatAuth，调用 sendAuthReq(params)。
 *
 * 收到微信授权回调后调用 {@link #resolvePendingAuth}，把待决 call 以
 * {@code {status:'success'|'cancel'|'fail', code?, state?}} 解析给 JS。
 */
@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {

    /** 注册的微信 AppID。 */
    public static final String WECHAT_LOGIN_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * 按 state 关联请求与响应；新请求取代旧的待决 call。
     */
    private static final WechatAuthStateGuard<PendingAuth> GUARD = new WechatAuthStateGuard<>();

    @PluginMethod
    public void sendAuthReq(PluginCall call) {
        String state;
        try {
            // An IllegalArgumentException from the normalizer is turned into a rejection carrying
            // its message and the code invalid_state.
            state = WechatAuthStateGuard.normalizeRequestedState(call.getString("state"));
        } catch (IllegalArgumentException e) {
            call.reject("微信授权参数无效：" + e.getMessage(), "invalid_state");
            return;
        }
        // The app id is fixed here rather than read from the call.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), WECHAT_LOGIN_APP_ID, true);
        api.registerApp(WECHAT_LOGIN_APP_ID);
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信。");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;

        // 保持 call 存活直到微信回调；新请求取代旧待决（与 PayNativePlugin 一致）。
        call.setKeepAlive(true);
        PendingAuth pending = new PendingAuth(call, getBridge());
        // The request is registered before sendReq so an early callback can match it; a replaced
        // request is rejected with code superseded and finished.
        PendingAuth stale = GUARD.begin(pending, state);
        if (stale != null) {
            stale.call.reject("已发起新的微信授权，本次请求作废。", "superseded");
            stale.finish();
        }

        if (!api.sendReq(req)) {
            // 微信未拉起，回调不会到来；仅在当前 pending 仍为本次时才由本次清理解析，
            // 避免并发下对已被后续请求取代的 call 重复 reject + release。
            if (GUARD.abort(pending)) {
                call.reject("微信唤起失败（sendReq 返回 false）。");
                pending.finish();
            }
        }
    }

    /** 收到微信授权回调后调用，结束 JS 侧的 await。 */
    public static void resolvePendingAuth(String code, int errCode, String state) {
        // Success needs both ERR_OK and a non-empty code; for example ERR_OK with an empty code
        // matches neither branch below and is reported as fail.
        boolean ok = (errCode == BaseResp.ErrCode.ERR_OK) && code != null && !code.isEmpty();
        WechatAuthStateGuard.Resolution<PendingAuth> resolution = GUARD.onResponse(state, ok);
        // When nothing is pending or the response is judged stale, no call is resolved or rejected
        // here.
        if (resolution.action == WechatAuthStateGuard.Action.NO_PENDING
                || resolution.action == WechatAuthStateGuard.Action.IGNORE_STALE) {
            return;
        }
        PendingAuth pending = resolution.pending;
        // A mismatched state rejects with code state_mismatch instead of delivering the code.
        if (resolution.action == WechatAuthStateGuard.Action.REJECT_MISMATCH) {
            pending.call.reject("微信授权回调与本次请求不一致，请重新发起。", "state_mismatch");
            pending.finish();
            return;
        }
        JSObject ret = new JSObject();
        if (ok) {
            ret.put("status", "success");
            ret.put("code", code);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ret.put("status", "cancel");
        } else {
            ret.put("status", "fail");
        }
        // The state is echoed back only when it is non-empty.
        if (state != null && !state.isEmpty()) {
            ret.put("state", state);
        }
        pending.call.resolve(ret);
        pending.finish();
    }

    private static final class PendingAuth {
        final PluginCall call;
        final Bridge bridge;

        PendingAuth(PluginCall call, Bridge bridge) {
            this.call = call;
            this.bridge = bridge;
        }

        /**
         * With a recorded bridge the call is released; without one, only keepAlive is cleared.
         */
        void finish() {
            if (bridge != null) {
                call.release(bridge);
            } else {
                call.setKeepAlive(false);
            }
        }
    }
}
