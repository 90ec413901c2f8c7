package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Sign-in stand-in for Alipay's OpenAuthTask (a sign-in service, not rebuilt here). It answers with
 * the auth code that a test's own call set with setAuthCode, else with an empty bundle, as a user
 * who backs out.
 */
public class OpenAuthTask {
    public static final int OK = 9000;
    public static final int CANCELED = 4001;
    private static volatile String authCode;

    public enum BizType { AccountAuth, Invoice, Deduct }

    public interface Callback {
        void onResult(int resultCode, String memo, Bundle bundle);
    }

    public OpenAuthTask(Activity activity) {
    }

    /** For tests only: the auth code the next authorization answers with (null: none). */
    public static void setAuthCode(String code) {
        authCode = code;
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean showLoading) {
        final String code = authCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            Bundle bundle = new Bundle();
            if (code == null) {
                callback.onResult(CANCELED, "用户取消", bundle);
            } else {
                bundle.putString("auth_code", code);
                callback.onResult(OK, "成功", bundle);
            }
        });
    }
}
