/*
 * Robolectric tests of the WeChat sign-in and customer-service plugins, and of
 * WechatAuthStateGuard, which matches sign-in answers to the single pending request by state. A
 * sign-in sends a SendAuth request with the trimmed or generated state and the snsapi_userinfo
 * scope, then waits until a SendAuth.Resp reaches WXEntryActivity. A newer request supersedes the
 * pending one. Answers carrying the superseded state are ignored, while answers with an unknown
 * state reject the pending call.
 */
package com.obritro.moviegame;

import static com.obritro.moviegame.WechatAuthStateGuard.Action.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.obritro.moviegame.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatAuthPluginTest {

    @Test
    public void signInEndsWithWeChatsAnswer() throws Exception {
        App.installWeChat();
        App app = App.start();
        String id = app.post("WechatAuth", "sendAuthReq", "{\"state\":\" login-1 \"}");
        assertTrue(app.waiting(id, 0));
        Intent request = app.sentToWeChat();
        // The requested state is trimmed before it is sent.
        assertEquals("login-1", request.getStringExtra("_wxapi_sendauth_req_state"));
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        weChatAnswers(app, "071abc", 0, "login-1");
        assertEquals("{\"status\":\"success\",\"code\":\"071abc\",\"state\":\"login-1\"}",
                app.result(id).toString());
    }

    @Test
    public void signInAnswersAreMatchedByState() throws Exception {
        App app = App.start();
        assertEquals("未安装微信。", app.error("WechatAuth", "sendAuthReq", "{}"));
        App.installWeChat();
        // A state containing a space is refused with invalid_state.
        JSObject invalid = app.call("WechatAuth", "sendAuthReq", "{\"state\":\"a b\"}").getJSObject("error");
        assertEquals("invalid_state", invalid.getString("code"));
        assertTrue(invalid.getString("message").startsWith("微信授权参数无效："));

        // Without a state the app makes one; a cancel may come back without it.
        String id = app.post("WechatAuth", "sendAuthReq", "{}");
        assertTrue(app.waiting(id, 0));
        // A generated state is 32 lowercase hex characters.
        assertTrue(app.sentToWeChat().getStringExtra("_wxapi_sendauth_req_state").matches("[0-9a-f]{32}"));
        // This cancel carries no state and still resolves the pending call as cancel.
        weChatAnswers(app, null, -2, null);
        assertEquals("{\"status\":\"cancel\"}", app.result(id).toString());

        String older = app.post("WechatAuth", "sendAuthReq", "{\"state\":\"s1\"}");
        assertTrue(app.waiting(older, 0));
        String newer = app.post("WechatAuth", "sendAuthReq", "{\"state\":\"s2\"}");
        assertEquals("superseded", app.answer(older, 0).getJSObject("error").getString("code"));
        // An answer with the superseded state s1 is ignored, leaving newer unanswered.
        weChatAnswers(app, "stale", 0, "s1");
        assertTrue(app.waiting(newer, 0));
        weChatAnswers(app, "foreign", 0, "s3");
        // An unknown state rejects the pending call with state_mismatch.
        assertEquals("state_mismatch", app.answer(newer, 0).getJSObject("error").getString("code"));

        String failed = app.post("WechatAuth", "sendAuthReq", "{\"state\":\"s4\"}");
        assertTrue(app.waiting(failed, 0));
        weChatAnswers(app, null, -4, "s4");
        // errCode -4 answers fail and echoes the state.
        assertEquals("{\"status\":\"fail\",\"state\":\"s4\"}", app.result(failed).toString());
    }

    /** WeChat's sign-in answer, delivered to the app's WXEntryActivity. */
    private static void weChatAnswers(App app, String code, int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        resp.state = state;
        app.answerFromWeChat(WXEntryActivity.class, resp);
    }

    @Test
    public void guardResolvesOnlyTheCurrentRequestAndTakesShortStates() {
        WechatAuthStateGuard<String> guard = new WechatAuthStateGuard<>();
        // With nothing pending, a response gets NO_PENDING.
        assertEquals(NO_PENDING, guard.onResponse("s0", true).action);
        assertNull(guard.begin("first", "s1"));
        // begin returns the request it replaces, or null when none was pending.
        assertEquals("first", guard.begin("second", "s2"));
        assertEquals(IGNORE_STALE, guard.onResponse("s1", true).action);
        assertEquals("second", guard.onResponse("s2", true).pending);
        guard.begin("again", "s2");
        // Beginning again with the same state resolves to the newest pending request.
        assertEquals("again", guard.onResponse("s2", true).pending);
        guard.begin("cancelled", "s3");
        // With the second argument false, a null state still resolves; with it true, an empty
        // state rejects.
        assertEquals(RESOLVE, guard.onResponse(null, false).action);
        guard.begin("coded", "s4");
        assertEquals(REJECT_MISMATCH, guard.onResponse("", true).action);
        guard.begin("foreign", "s5");
        // A mismatched state with false still rejects, and hands back the pending request.
        WechatAuthStateGuard.Resolution<String> rejected = guard.onResponse("s9", false);
        assertEquals(REJECT_MISMATCH, rejected.action);
        assertEquals("foreign", rejected.pending);
        guard.begin("aborted", "s6");
        // abort clears only when given the request that is currently pending.
        assertFalse(guard.abort("foreign"));
        assertTrue(guard.abort("aborted"));
        assertEquals(NO_PENDING, guard.onResponse("s6", true).action);

        // Normalizing trims the state; letters, digits, underscore and hyphen pass, up to 128
        // characters.
        assertEquals("ab_C-1", WechatAuthStateGuard.normalizeRequestedState(" ab_C-1 "));
        assertEquals(128, WechatAuthStateGuard.normalizeRequestedState("x".repeat(128)).length());
        // Blank and null each get a generated state, so the two results differ.
        assertNotEquals(WechatAuthStateGuard.normalizeRequestedState(" "), WechatAuthStateGuard.normalizeRequestedState(null));
        // 129 characters, non-ASCII text and a slash are each refused.
        for (String bad : new String[] { "x".repeat(129), "状态", "a/b" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> WechatAuthStateGuard.normalizeRequestedState(bad));
        }
    }

    @Test
    public void customerServiceOpensAWeChatChat() throws Exception {
        App app = App.start();
        String options = "{\"corpId\":\"ww12345\",\"url\":\"https://work.weixin.qq.com/kfid/kfc0123\"}";
        assertEquals("未安装微信。", app.error("WechatCustomerService", "open", options));
        App.installWeChat();
        assertEquals("微信客服参数缺失（corpId/url）。", app.error("WechatCustomerService", "open", "{\"corpId\":\"ww12345\"}"));
        // With both corpId and url present, the chat opens.
        assertEquals("{\"opened\":true}", app.data("WechatCustomerService", "open", options).toString());
    }
}
