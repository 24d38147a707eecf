/*
 * Robolectric test of the NativeTts plugin over Android's TextToSpeech, checked through the shadow
 * of the last engine instance created by the started app.
 */
package com.obritro.moviegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeTtsPluginTest {

    @Test
    public void speaksTheGivenTextsWithAndroidsTextToSpeech() {
        App app = App.start();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Until onInit reports success, speak is refused with an error.
        assertEquals("语音引擎尚未就绪。", app.error("NativeTts", "speak", "{\"text\":\"你好\"}"));
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the system engine bound

        assertTrue(app.call("NativeTts", "speak", "{\"text\":\"你好，影关\",\"lang\":\"zh-CN\",\"rate\":1.5}").getBool("success"));
        // The lang tag zh-CN is set on the engine as Locale.SIMPLIFIED_CHINESE.
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(engine).getCurrentLanguage());
        assertTrue(app.call("NativeTts", "speak", "{\"text\":\"Good morning\",\"lang\":\"en-US\"}").getBool("success"));
        assertEquals(Arrays.asList("你好，影关", "Good morning"), shadowOf(engine).getSpokenTextList());
        // Whitespace-only text is rejected rather than spoken.
        assertEquals("缺少朗读文本。", app.error("NativeTts", "speak", "{\"text\":\" \"}"));

        assertTrue(app.call("NativeTts", "stop", "{}").getBool("success"));
        assertTrue(shadowOf(engine).isStopped());
        // Tearing the activity down to destroy must shut the engine down.
        app.controller.pause().stop().destroy();
        assertTrue(shadowOf(engine).isShutdown());
    }
}
