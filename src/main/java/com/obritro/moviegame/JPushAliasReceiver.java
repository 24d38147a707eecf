package com.obritro.moviegame;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Receives the result of JPushInterface.setAlias()/deleteAlias(). The
 * plugin matches the result to its pending PluginCall by sequence.
 */
public class JPushAliasReceiver extends JPushMessageReceiver {

    private static final String TAG = "MovieGamePush";

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        // A null message carries no sequence to match, so the pending call stays open until its
        // own timeout resolves it.
        if (message == null) return;
        int sequence = message.getSequence();
        int errorCode = message.getErrorCode();
        Log.i(TAG, "onAliasOperatorResult seq=" + sequence + " errorCode=" + errorCode);
        JPushPlugin.handleAliasOperatorResult(sequence, errorCode);
    }
}
