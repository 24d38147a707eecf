/*
 * Stand-in for the Alipay SDK's PayTask: Alipay is a billing service that is not on these machines
 * and is not rebuilt here. Like the Alipay service when the user leaves without paying, it answers
 * resultStatus 6001 for every order. It lies on the class path of the tests and the start only;
 * the app's own classes are built without it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
