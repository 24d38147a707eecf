/*
 * Calls JPushPlugin through the bridge and plays the push SDK's alias callbacks. It builds a
 * JPushMessage with the plugin's newest sequence number and hands it to JPushAliasReceiver. The
 * tests cover enabling push, notification permission, alias set and delete results, and rejection
 * codes before consent or for bad aliases. They also cover a newer alias call taking over from an
 * older one, a timeout code, and MovieGameApplication starting push only after consent and with a
 * non-blank app key.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.android.api.JPushMessage;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class JPushPluginTest {

    private static final String APP_KEY = "0123456789abcdef01234567";

    @Test
    public void pushIsEnabledAndAnswersPermissionAndAliasCalls() throws Exception {
        App app = App.start();
        setAppKey(APP_KEY);
        assertTrue(app.data("JPush", "enablePush", "{}").getBool("ok"));
        // With no registration id yet, the key is absent from the result rather than empty.
        assertFalse(app.data("JPush", "getRegistrationId", "{}").has("registrationId"));
        assertEquals("prompt", app.data("JPush", "getNotificationPermission", "{}").getString("status"));
        String asked = app.post("JPush", "requestNotificationPermission", "{}");
        app.answerPermissions(true);
        assertTrue(app.result(asked).getBool("granted"));
        assertEquals("granted", app.data("JPush", "getNotificationPermission", "{}").getString("status"));

        String alias = app.post("JPush", "setAlias", "{\"alias\":\" 影关_user01 \"}");
        // The call stays open until the receiver delivers a result for its sequence.
        assertTrue(app.waiting(alias, 0));
        aliasResult(0);
        assertEquals("{\"ok\":true,\"errorCode\":0}", app.result(alias).toString());
        String deleted = app.post("JPush", "deleteAlias", "{}");
        assertTrue(app.waiting(deleted, 0));
        aliasResult(6017);
        assertEquals("{\"ok\":false,\"errorCode\":6017}", app.result(deleted).toString());
    }

    @Test
    public void aliasRulesConsentSequencesAndTimeout() throws Exception {
        App app = App.start();
        // Without consent a valid alias gets -2 but an invalid one gets -1, so the format check
        // runs before the consent check.
        assertEquals(-2, errorCode(app, "{\"alias\":\"user01\"}"));
        assertEquals(-1, errorCode(app, "{\"alias\":\"bad alias\"}"));
        MovieGameApplication.grantConsentAndInit(app.activity);
        // These get -1: no alias, a comma, and 14 of this character; 13 are accepted below, so the
        // length limit lies between the two.
        for (String bad : new String[] { "{}", "{\"alias\":\"a,b\"}", "{\"alias\":\"" + "影".repeat(14) + "\"}" }) {
            assertEquals(bad, -1, errorCode(app, bad));
        }
        String first = app.post("JPush", "setAlias", "{\"alias\":\"" + "影".repeat(13) + "\"}");
        assertTrue(app.waiting(first, 0));
        String second = app.post("JPush", "setAlias", "{\"alias\":\"user02\"}");
        assertTrue(app.waiting(second, 0));
        // Both results carry the newest sequence, which belongs to the second call; it is answered
        // by the first (0) and gets no second answer.
        aliasResult(0);
        aliasResult(6002);
        assertEquals(0, app.result(second).getInt("errorCode"));
        assertTrue(app.waiting(second, 1));
        // The first call got no result; after 20 s of main-looper time it ends with -3.
        assertTrue(app.waiting(first, 0));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("{\"ok\":false,\"errorCode\":-3}", app.result(first).toString());
    }

    @Test
    public void applicationStartsPushOnlyWithConsentAndAnAppKey() throws Exception {
        MovieGameApplication application = (MovieGameApplication) RuntimeEnvironment.getApplication();
        Field didInit = MovieGameApplication.class.getDeclaredField("didInit");
        didInit.setAccessible(true);
        // didInit is reset so the application's own decision shows; with a key but no consent,
        // onCreate must not start push.
        didInit.set(null, false);
        setAppKey(APP_KEY);
        application.onCreate();
        assertFalse((Boolean) didInit.get(null));
        // A blank key makes grantConsentAndInit return false, yet consent is still recorded, so
        // the later onCreate with a real key starts push.
        setAppKey("  ");
        assertFalse(MovieGameApplication.grantConsentAndInit(application));
        assertTrue(MovieGameApplication.hasPrivacyConsent(application));
        setAppKey(APP_KEY);
        application.onCreate();
        assertTrue((Boolean) didInit.get(null));
    }

    private static int errorCode(App app, String options) throws Exception {
        return app.data("JPush", "setAlias", options).getInt("errorCode");
    }

    /** The push SDK's answer to the newest alias operation, as its receiver gets it. */
    private static void aliasResult(int errorCode) throws Exception {
        // The counter holds the next sequence, so one less is the newest alias operation's.
        Field sequence = JPushPlugin.class.getDeclaredField("ALIAS_SEQUENCE");
        sequence.setAccessible(true);
        JPushMessage message = new JPushMessage();
        message.setSequence(((AtomicInteger) sequence.get(null)).get() - 1);
        message.setErrorCode(errorCode);
        new JPushAliasReceiver().onAliasOperatorResult(RuntimeEnvironment.getApplication(), message);
    }

    private static void setAppKey(String key) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("JPUSH_APPKEY", key);
    }
}
