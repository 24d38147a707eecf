/*
 * Robolectric tests of the PayNative plugin's Alipay and WeChat Pay paths. Alipay orders go
 * through PayTask.payV2, whose returned map becomes a status and is copied as raw; one test swaps
 * payV2 for a shadow whose answer is set per case through a static field. WeChat orders are sent
 * to the installed WeChat app and stay pending until a PayResp reaches WXPayEntryActivity. A newer
 * order supersedes an older one: the older is answered with an error, and the newer gets WeChat's
 * reply.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.obritro.moviegame.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayNativePluginTest {

    /**
     * A WeChat order holding the fields the plugin sends; one test breaks it by renaming noncestr.
     */
    private static final String ORDER = "{\"partnerid\":\"19000001\",\"prepayid\":\"wx2014102720\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264IL\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2\"}";

    @Test
    public void alipayAnswersWhatTheAlipayServiceSays() {
        App app = App.start();
        // Without the shadow, payV2 answers resultStatus 6001, which maps to cancel.
        JSObject data = app.data("PayNative", "alipay", "{\"orderStr\":\"app_id=2021001&biz_content=a\"}");
        assertEquals("cancel", data.getString("status"));
        assertEquals("6001", data.getJSObject("raw").getString("resultStatus"));
        assertEquals("缺少 orderStr。", app.error("PayNative", "alipay", "{}"));
    }

    /** Answers for Alipay within these tests only. */
    @Implements(PayTask.class)
    public static class AnsweringPayTask {
        /**
         * Set before each call and read by every payV2 in this class; null is a legal answer.
         */
        static Map<String, String> answer;

        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            return answer;
        }
    }

    @Test
    @Config(shadows = AnsweringPayTask.class)
    public void alipayMapsTheResultStatusAndCopiesTheResult() throws Exception {
        App app = App.start();
        // 9000 maps to success, while 4000 and a missing resultStatus both map to fail; the result
        // string is copied into raw unchanged.
        for (String[] c : new String[][] { { "9000", "success" }, { "4000", "fail" }, { null, "fail" } }) {
            AnsweringPayTask.answer = new HashMap<>();
            AnsweringPayTask.answer.put("resultStatus", c[0]);
            AnsweringPayTask.answer.put("result", "{\"trade_no\":\"1\"}");
            JSObject data = app.data("PayNative", "alipay", "{\"orderStr\":\"o\"}");
            assertEquals(c[1], data.getString("status"));
            assertEquals("{\"trade_no\":\"1\"}", data.getJSObject("raw").getString("result"));
        }
        AnsweringPayTask.answer = null;
        // A null map from payV2 still answers fail, with an empty raw.
        assertEquals("{\"status\":\"fail\",\"raw\":{}}", app.data("PayNative", "alipay", "{\"orderStr\":\"o\"}").toString());
    }

    @Test
    public void wechatPayEndsWithWeChatsAnswer() throws Exception {
        App.installWeChat();
        App app = App.start();
        String id = app.post("PayNative", "wechatPay", ORDER);
        // The call has no answer yet while WeChat has not replied.
        assertTrue(app.waiting(id, 0));
        // The order's prepayid reaches the intent sent to WeChat as an extra.
        assertEquals("wx2014102720", app.sentToWeChat().getStringExtra("_wxapi_payreq_prepayid"));
        // errCode 0 resolves with success, and raw holds only errCode.
        app.answerFromWeChat(WXPayEntryActivity.class, payResp(0));
        assertEquals("{\"status\":\"success\",\"raw\":{\"errCode\":0}}", app.result(id).toString());
    }

    @Test
    public void wechatPayChecksSupersedesAndMapsErrCodes() throws Exception {
        App app = App.start();
        // Without WeChat installed, the order is refused before its fields are checked.
        assertEquals("未安装微信。", app.error("PayNative", "wechatPay", ORDER));
        App.installWeChat();
        assertEquals("微信下单参数缺失（partnerid/prepayid/sign）。", app.error("PayNative", "wechatPay", "{\"partnerid\":\"p\",\"sign\":\"s\"}"));
        // WeChat's SDK refuses a request without noncestr: sendReq returns false.
        assertEquals("微信唤起失败（sendReq 返回 false）。", app.error("PayNative", "wechatPay", ORDER.replace("noncestr", "x")));

        // -2 maps to cancel and -1 to fail; each round also checks supersession.
        for (int errCode : new int[] { -2, -1 }) {
            String older = app.post("PayNative", "wechatPay", ORDER);
            String newer = app.post("PayNative", "wechatPay", ORDER);
            // Posting newer answers older at once with a superseded error.
            assertEquals("已被新的微信支付请求取代。", app.answer(older, 0).getJSObject("error").getString("message"));
            app.answerFromWeChat(WXPayEntryActivity.class, payResp(errCode));
            JSObject data = app.result(newer);
            assertEquals(errCode == -2 ? "cancel" : "fail", data.getString("status"));
            assertEquals(errCode, data.getJSObject("raw").getInt("errCode"));
            // older keeps its single error answer, and WeChat's reply goes only to newer.
            assertTrue(app.waiting(older, 1));
        }
    }

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }
}
