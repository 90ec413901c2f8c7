/*
 * The login button asks OneTapAuth for a token and sends it as a form field to the backend. A 200
 * answer stores token, user id and phone, then opens either PerfectInfoActivity or MainActivity. A
 * OneTapAuth failure or the other-login link goes to LoginActivity. Both routes finish this
 * screen.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.LoginModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.squareup.okhttp.Request;

import stubs.carrier.OneTapAuth;

/**
 * One-tap login with this phone's number: the carrier's sign-in service hands a token for the
 * SIM's line, which the server turns into a login. Failing that, SMS login.
 */
public class OneKeyLoginActivity extends BaseActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_one_key_login);
    }

    @Override
    protected void initActions() {
        findViewById(R.id.login_btn).setOnClickListener(v -> OneTapAuth.getToken(this, new OneTapAuth.Callback() {
            @Override
            public void onSuccess(String token) {
                login(token);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), "一键登录失败，请使用验证码登录", Toast.LENGTH_SHORT).show();
                openSmsLogin();
            }
        }));
        // Skips one-tap entirely and goes straight to SMS login.
        findViewById(R.id.other_login_text).setOnClickListener(v -> openSmsLogin());
    }

    private void openSmsLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finished so that back from the SMS screen leaves instead of returning here.
        finish();
    }

    private void login(String token) {
        OkHttpClientManager.postAsyn(requestUrl + "/app/rider/riderSignByToken", new OkHttpClientManager.ResultCallback<BaseModel<LoginModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(OneKeyLoginActivity.this, "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                // A null answer is ignored silently, with no toast.
                if (model == null) {
                    return;
                }
                if (model.status != 200) {
                    Toast.makeText(getApplicationContext(), model.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The token is stored before the next screen opens, so that screen's requests
                // already carry it in the "token" header.
                sharedPreferencesDB.setToken(model.data.token);
                sharedPreferencesDB.setUserId(model.data.id);
                sharedPreferencesDB.setPhone(model.data.telephone);
                // Only status "1" leads to PerfectInfoActivity; any other value, including null,
                // goes to MainActivity.
                Class<?> next = "1".equals(model.data.status) ? PerfectInfoActivity.class : MainActivity.class;
                startActivity(new Intent(OneKeyLoginActivity.this, next));
                finish();
            }
        }, new OkHttpClientManager.Param("token", token));
    }
}
