package com.obritro.moviegame;

import com.getcapacitor.BridgeActivity;

/**
 * 集中登记「应用内 APK 更新」相关插件；宿主 Activity 调用
 * {@code SelfUpdateRegistrar.register(this)} 即可。
 */
public final class SelfUpdateRegistrar {

    private SelfUpdateRegistrar() {}

    /**
     * Registers ApkUpdaterPlugin on the given activity's bridge.
     */
    public static void register(BridgeActivity activity) {
        activity.registerPlugin(ApkUpdaterPlugin.class);
    }
}
