/*
 * Lets the user link a WeChat or Alipay account. initDate reads three Intent extras: type, isBind
 * and account. initViews uses them to pick the title, the icons and which of two panels is shown.
 * Both buttons start the same authorization: Alipay through OpenAuthTask when type is 2, and a
 * WeChat SendAuth request otherwise. An Alipay auth code is pulled out of the callback bundle by
 * bundleToString and passed to subject. subject posts it to the server and, on status 200,
 * broadcasts an RxBus message and closes the screen.
 */
package com.evrirel.takeouthorseman.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.OpenAuthTask;
import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.AuthResult;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.RxBusModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.request.RxBus;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class BindingActivity extends BaseActivity {
    private TextView titleText;
    protected RelativeLayout bindBox;
    protected RelativeLayout unBindBox;
    protected ImageView unBindImg;
    private TextView unBindText;
    private Button bindBtn;
    private Button reBindBtn;
    protected ImageView bindImg;
    private TextView bindText;
    /**
     * The initializer of 2 is replaced in initDate, where a missing extra gives 1. initViews
     * treats 1 as WeChat, and the click handlers treat 2 as Alipay.
     */
    private int type = 2;//1,微信 2,支付宝
    private boolean isBind = false;
    /**
     * Shown only in the bound panel, after the "currently bound" label. It is appended as is, so a
     * missing extra shows the text "null".
     */
    private String account;

    @Override
    protected void initDate() {
        super.initDate();
        // Without a "type" extra the screen opens in WeChat mode, because the default passed here
        // is 1.
        type = getIntent().getIntExtra("type", 1);
        isBind = getIntent().getBooleanExtra("isBind", false);
        account = getIntent().getStringExtra("account");
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_binding);
        titleText = findViewById(R.id.title_text);
        bindBox = findViewById(R.id.bind_box);
        unBindBox = findViewById(R.id.unbind_box);
        unBindImg = findViewById(R.id.unbind_img);
        unBindText = findViewById(R.id.unbind_text);
        bindBtn = findViewById(R.id.bind_btn);
        reBindBtn = findViewById(R.id.unbind_btn);
        bindImg = findViewById(R.id.bind_img);
        bindText = findViewById(R.id.bind_text);

        // Only type 1 gets the WeChat title and icon. Every other value, not just 2, falls through
        // to the Alipay branch.
        if (type == 1) {//微信
            titleText.setText("绑定微信");
            unBindImg.setBackgroundResource(R.mipmap.big_wechat_img);
            bindImg.setBackgroundResource(R.mipmap.big_wechat_img);
            // The two panels exclude each other. A bound account hides the unbind box and shows
            // the bound account with a rebind button. An unbound one does the reverse and offers
            // the go-bind button.
            if (isBind) {
                unBindBox.setVisibility(View.GONE);
                bindBox.setVisibility(View.VISIBLE);
                bindText.setText("当前绑定微信：" + account);
                reBindBtn.setText("重新绑定");
            } else {
                bindBox.setVisibility(View.GONE);
                unBindBox.setVisibility(View.VISIBLE);
                unBindText.setText("暂未绑定微信");
                bindBtn.setText("前往绑定");
            }
        } else {//支付宝
            titleText.setText("绑定支付宝");
            unBindImg.setBackgroundResource(R.mipmap.big_alipay_img);
            bindImg.setBackgroundResource(R.mipmap.big_alipay_img);
            if (isBind) {
                unBindBox.setVisibility(View.GONE);
                bindBox.setVisibility(View.VISIBLE);
                bindText.setText("当前绑定支付宝：" + account);
                reBindBtn.setText("重新绑定");
            } else {
                bindBox.setVisibility(View.GONE);
                unBindBox.setVisibility(View.VISIBLE);
                unBindText.setText("暂未绑定支付宝");
                bindBtn.setText("前往绑定");
            }
        }
    }

    @Override
    protected void initActions() {
        super.initActions();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only type exactly 2 goes to Alipay. Any other value, including an unknown one,
                // starts the WeChat request.
                if (type == 2) {
                    openAuthScheme();
                } else {
                    WXLogin();
                }
            }
        });

        // Rebinding runs the same authorization as first binding, so both buttons must be kept in
        // step if the flow changes.
        reBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 2) {
                    openAuthScheme();
                } else {
                    WXLogin();
                }

            }
        });
    }

    /**
     * Builds a WeChat API object, registers the app id, and sends a SendAuth login request.
     */
    private void WXLogin() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for user-info permission. WeChat echoes the state string back with
        // its response.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
        // Closes the screen right after sending the request, whatever the outcome of the WeChat
        // authorization.
        finish();
    }

    /**
     * 支付宝
     */
    public void openAuthScheme() {
        // The single "url" entry holds the authorization page address. It uses auth_type
        // PURE_OAUTH_SDK, scope auth_user and state init.
        Map<String, String> authInfoMap = new HashMap<>();
        authInfoMap.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=init");

        new OpenAuthTask(this).execute(
                "__alipaysdkdemo__",//标识
                OpenAuthTask.BizType.AccountAuth,//业务类型
                authInfoMap, //业务参数，此处设置URL
                new OpenAuthTask.Callback() {
                    @Override
                    public void onResult(int resultCode, String resultContent, Bundle bundle) {
                        // Logs the result code and message at error level for every outcome,
                        // success or not.
                        Log.e("test", String.format("结果码: %s\n结果信息: %s", resultCode, resultContent));
                        // bundleToString returns "null" for a null bundle and a key dump when
                        // auth_code is absent, so subject runs only when an auth_code came back.
                        if (bundle != null && !TextUtils.isEmpty(bundle.getString("auth_code"))) {
                            subject(bundleToString(bundle));
                        }
                    }
                },
                true);
    }

    /**
     * Pulls the auth code out of the Alipay callback bundle. It returns "null" for a null bundle
     * and the auth_code value as soon as that key is met. Only when no auth_code key exists does
     * it return the whole "key=>value" dump.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();

        // Keys before auth_code are appended and then thrown away. For keys {result_code,
        // auth_code}, once auth_code is reached only its value is returned, not the dump. The
        // order of Bundle keys is not fixed.
        for (final String key : bundle.keySet()) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
            if (key.equals("auth_code")) {
                return (String) bundle.get(key);
            }
        }
        return sb.toString();
    }

    /**
     * Posts the code as the authCode form parameter. A transport error shows a generic "system
     * error" toast. A null model shows nothing at all.
     */
    private void subject(String s) {
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("authCode", s),
        };

        OkHttpClientManager.postAsyn(requestUrl + "/servers/appRider/getInfo", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(BaseModel<String> model) {
                if (model != null) {
                    // Only status 200 counts as success. Any other status shows the server's own
                    // message and leaves the screen open.
                    if (model.status == 200) {
                        Toast.makeText(getApplicationContext(), "绑定成功!", Toast.LENGTH_SHORT).show();

                        RxBusModel busModel = new RxBusModel();
                        // Message "102" on the shared RxBus tells any subscribers that binding
                        // succeeded.
                        busModel.setMsg("102");
                        RxBus.getDefault().post(busModel);

                        // Finishes only after the bus post, so subscribers receive the event while
                        // this activity is still the sender.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), model.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, params);
    }


    /**
     * Value of Message.what that handleMessage treats as an Alipay result.
     */
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);

                    authResult.getResult();
                    String resultStatus = authResult.getResultStatus();

                    // resultStatus 为“9000”表示授权成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Log.e("test", authResult.getAlipayOpenId() + "ggggggggggggggg");

                        // The Alipay open id, not an auth code, is sent here under the authCode
                        // parameter.
                        subject(authResult.getAlipayOpenId());
                    }
                    break;
                }

            }
        }

        ;
    };
}
