package com.touhaoenglish.tts;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * 系统语音朗读插件（Android）。JS 名：NativeTts，提供 speak({text, lang?, rate?}) 与 stop()。
 */
@CapacitorPlugin(name = "NativeTts")
public class NativeTtsPlugin extends Plugin {

    private TextToSpeech tts;
    // Set by the engine's init callback, which arrives after binding to the engine.
    private volatile boolean ready;

    @Override
    public void load() {
        tts = new TextToSpeech(getContext(), status -> ready = status == TextToSpeech.SUCCESS);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        if (text == null || text.trim().isEmpty()) {
            call.reject("缺少朗读文本。");
            return;
        }
        if (!ready) {
            call.reject("语音引擎尚未就绪。");
            return;
        }
        // lang is a BCP-47 tag such as zh-CN; without it the device language is used.
        String lang = call.getString("lang");
        tts.setLanguage(lang == null || lang.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(lang));
        tts.setSpeechRate(call.getFloat("rate", 1f));
        // QUEUE_FLUSH drops whatever is still being read, so the latest text is spoken at once.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, call.getCallbackId()) != TextToSpeech.SUCCESS) {
            call.reject("语音引擎拒绝朗读。");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (tts != null) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        ready = false;
        if (tts != null) tts.shutdown();
        super.handleOnDestroy();
    }
}
