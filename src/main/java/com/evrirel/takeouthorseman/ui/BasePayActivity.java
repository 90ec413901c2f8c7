/*
 * Subclasses set num and money, then call addOrder. A 200 answer with non-empty data is treated as
 * an Alipay order string and paid on a worker thread. A "9000" result opens
 * LeasedDevicePaySuccessActivity with type 1 and the amount, then closes this screen. Any other
 * result shows a failure toast.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evrirel.takeoutbusiness.ui.LeasedDevicePaySuccessActivity;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.Map;

/**
 * Pays the lease deposit: addOrder creates the lease on the server, pays its order text through
 * Alipay and, once paid, opens the success page.
 */
public class BasePayActivity extends BaseActivity {
    /**
     * Sent as the deviceNmuber and cashPledge form fields. money is sent as text, so 99 goes out
     * as "99.0".
     */
    protected int num;
    protected double money;

    /**
     * Subclasses call this before and after their own setContentView; the pay screens share no
     * views of their own beyond what the subclass binds.
     */
    @Override
    protected void initViews() {
    }

    protected void addOrder() {
        showLoading("提交中");
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appLeaseRecord/add", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BaseModel<String> response) {
                hideLoading();
                // A 200 answer with empty data shows neither a toast nor a payment; a null answer
                // also does nothing.
                if (response != null && response.status == 200 && !TextUtils.isEmpty(response.data)) {
                    pay(response.data);
                } else if (response != null) {
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new OkHttpClientManager.Param("deviceNmuber", num + ""), new OkHttpClientManager.Param("cashPledge", money + ""));
    }

    private void pay(final String orderInfo) {
        // Bound to the main looper so the outcome is handled on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread.
            // true asks the SDK to show its loading indicator.
            final Map<String, String> result = new PayTask(BasePayActivity.this).payV2(orderInfo, true);
            handler.post(() -> {
                // Only "9000" counts as paid. Cancelled, failed or pending results all show the
                // same toast.
                if ("9000".equals(result.get("resultStatus"))) {
                    Intent intent = new Intent(BasePayActivity.this, LeasedDevicePaySuccessActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("Money", money + "");
                    startActivity(intent);
                    // Finished so that back from the success page does not return to the payment
                    // form.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
