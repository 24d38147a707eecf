/*
 * Exposes Alipay and WeChat Pay to JavaScript as the PayNative Capacitor plugin. alipay loads the
 * Alipay SDK by reflection, runs it on a new thread and resolves the call directly with a mapped
 * status plus the raw result map. wechatPay sends a PayReq to WeChat and keeps the call alive; the
 * outcome arrives later through resolvePendingWechat. For that reason the single pending call and
 * the bridge it was created on live in static fields guarded by WECHAT_LOCK. Each path that takes
 * a call out of those fields does so under the lock, then rejects, resolves or releases it outside
 * the lock.
 */
package com.obritro.moviegame;

import android.app.Activity;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 支付插件（Android）。JS 名：PayNative，提供 alipay(params) 与 wechatPay(params)。
 * wechatPay params: { appid, partnerid, prepayid, package, noncestr, timestamp, sign }
 * 微信支付结果通过静态待决请求回调：收到微信回调后调用
 * {@link #resolvePendingWechat(int)}。
 */
@CapacitorPlugin(name = "PayNative")
public class PayNativePlugin extends Plugin {

    /**
     * Guards pendingWechatCall and pendingWechatBridge together so they are always read and
     * replaced as a pair; at most one WeChat payment is pending at any time.
     */
    private static final Object WECHAT_LOCK = new Object();
    private static PluginCall pendingWechatCall;
    // 创建该 call 时所在的桥接，release 时使用。
    private static Bridge pendingWechatBridge;

    /** 注册的微信 AppID（未传 appid 时的默认值）。 */
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    @PluginMethod
    public void alipay(final PluginCall call) {
        final String orderStr = call.getString("orderStr");
        if (orderStr == null || orderStr.isEmpty()) {
            call.reject("缺少 orderStr。");
            return;
        }
        final Activity activity = getActivity();
        // A fresh thread is started per call, and the call is resolved or rejected from that
        // thread once payV2 returns or throws.
        new Thread(() -> {
            try {
                // Because of the reflection, the app builds without the Alipay SDK; when the SDK
                // is absent, a ClassNotFoundException produces its own rejection message.
                Class<?> payTaskCls = Class.forName("com.alipay.sdk.app.PayTask");
                Object payTask = payTaskCls.getConstructor(Activity.class).newInstance(activity);
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) payTaskCls
                        .getMethod("payV2", String.class, boolean.class)
                        .invoke(payTask, orderStr, true);
                // Only resultStatus decides the status: "9000" becomes success, "6001" becomes
                // cancel, and any other code or a null result map becomes fail.
                String status = result != null ? result.get("resultStatus") : null;
                String out;
                if ("9000".equals(status)) {
                    out = "success";
                } else if ("6001".equals(status)) {
                    out = "cancel";
                } else {
                    out = "fail";
                }
                JSObject ret = new JSObject();
                ret.put("status", out);
                // Every entry of the result map is copied into raw so JS sees the SDK fields
                // unchanged; a null map gives an empty raw object.
                JSObject raw = new JSObject();
                if (result != null) {
                    for (Map.Entry<String, String> e : result.entrySet()) {
                        raw.put(e.getKey(), e.getValue());
                    }
                }
                ret.put("raw", raw);
                call.resolve(ret);
            } catch (ClassNotFoundException e) {
                call.reject("支付宝 SDK 未集成：请在 android/app/build.gradle 添加 alipaysdk-android 依赖。");
            } catch (Exception e) {
                call.reject("支付宝唤起失败：" + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void wechatPay(PluginCall call) {
        // The appid parameter falls back to WECHAT_APP_ID when the caller omits it.
        final String appId = call.getString("appid", WECHAT_APP_ID);

        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信。");
            return;
        }

        // package, noncestr and timestamp are sent as given, even when null; only partnerid,
        // prepayid and sign are required.
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = call.getString("partnerid");
        req.prepayId = call.getString("prepayid");
        req.packageValue = call.getString("package");
        req.nonceStr = call.getString("noncestr");
        req.timeStamp = call.getString("timestamp");
        req.sign = call.getString("sign");
        if (req.partnerId == null || req.prepayId == null || req.sign == null) {
            call.reject("微信下单参数缺失（partnerid/prepayid/sign）。");
            return;
        }

        // 保持 call 存活直到微信回调；若已有未决请求则取代之（以最新一次为准）。
        call.setKeepAlive(true);
        // The swap is done before sendReq so that an early callback already finds this call. The
        // replaced call is rejected outside the lock and released against the bridge it was
        // created on, not the current one.
        PluginCall stale = null;
        Bridge staleBridge = null;
        boolean superseding;
        synchronized (WECHAT_LOCK) {
            superseding = pendingWechatCall != null;
            stale = pendingWechatCall;
            staleBridge = pendingWechatBridge;
            pendingWechatCall = call;
            pendingWechatBridge = getBridge();
        }
        if (superseding) {
            stale.setKeepAlive(false);
            stale.reject("已被新的微信支付请求取代。");
            if (staleBridge != null) {
                stale.release(staleBridge);
            }
        }

        if (!api.sendReq(req)) {
            // sendReq 返回 false：回调不会到来，必须在此释放，
            // 否则 keepAlive 的 call 会永远悬空。
            boolean fallback;
            PluginCall fallbackCall;
            Bridge fallbackBridge;
            // The fields are cleared only if they still hold this call. If a newer wechatPay or
            // the callback already took it, the fields stay as they are and this call is rejected
            // without a release.
            synchronized (WECHAT_LOCK) {
                fallback = pendingWechatCall == call;
                fallbackCall = fallback ? pendingWechatCall : null;
                fallbackBridge = fallback ? pendingWechatBridge : null;
                if (fallback) {
                    pendingWechatCall = null;
                    pendingWechatBridge = null;
                }
            }
            call.setKeepAlive(false);
            call.reject("微信唤起失败（sendReq 返回 false）。");
            if (fallback && fallbackBridge != null) {
                fallbackCall.release(fallbackBridge);
            }
        }
    }

    /** 收到微信支付回调后调用，结束 JS 侧的 await。 */
    public static void resolvePendingWechat(int errCode) {
        // Takes and clears the pending pair under the lock, so a repeated callback, or one with
        // nothing pending, returns without effect. ERR_OK maps to success, ERR_USER_CANCEL to
        // cancel and any other code to fail, with errCode echoed in raw. keepAlive is cleared
        // before resolving, and release uses the bridge saved with the call.
        PluginCall call;
        Bridge bridge;
        synchronized (WECHAT_LOCK) {
            call = pendingWechatCall;
            bridge = pendingWechatBridge;
            pendingWechatCall = null;
            pendingWechatBridge = null;
        }
        if (call == null) {
            return;
        }
        String status;
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            status = "success";
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            status = "cancel";
        } else {
            status = "fail";
        }
        JSObject ret = new JSObject();
        ret.put("status", status);
        JSObject raw = new JSObject();
        raw.put("errCode", errCode);
        ret.put("raw", raw);
        call.setKeepAlive(false);
        call.resolve(ret);
        if (bridge != null) {
            call.release(bridge);
        }
    }

    /**
     * 插件销毁时，若微信未决调用尚未回调，主动释放 keep-alive 的 call。
     * 仅释放创建于当前 Bridge（或未记录 Bridge）的调用；其他 Bridge 的调用保留。
     */
    @Override
    protected void handleOnDestroy() {
        // Runs the cleanup before super.handleOnDestroy; a pending call whose recorded bridge
        // differs from this plugin's bridge is left untouched.
        Bridge myBridge = getBridge();
        PluginCall staleCall = null;
        Bridge staleBridge = null;
        synchronized (WECHAT_LOCK) {
            if (pendingWechatBridge == null || pendingWechatBridge == myBridge) {
                staleCall = pendingWechatCall;
                // When no bridge was recorded, this plugin's bridge is used for release, so such a
                // call is still released instead of staying kept alive.
                staleBridge = myBridge;
                pendingWechatCall = null;
                pendingWechatBridge = null;
            }
        }
        if (staleCall != null) {
            staleCall.setKeepAlive(false);
            if (staleBridge != null) {
                staleCall.release(staleBridge);
            }
        }
        super.handleOnDestroy();
    }
}
