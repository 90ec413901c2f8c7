package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in for Alipay's PayTask (a payment service, not rebuilt here). Every payment
 * answers unpaid ("6001", the user backed out) unless a test's own call to setPaid(true) says the
 * payment went through ("9000").
 */
public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户中途取消");
        result.put("result", paid ? "{\"out_trade_no\":\"" + orderInfo + "\"}" : "");
        return result;
    }
}
