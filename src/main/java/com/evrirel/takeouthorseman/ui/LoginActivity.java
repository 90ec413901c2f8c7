/*
 * Signs a rider in with a phone number and an SMS code. Tapping the send-code text checks the
 * number and posts it to the SMS endpoint. A reply starts TimeCount, which blocks that text for 60
 * seconds. The login button requires both fields to be filled and the agreement flag isAgree to be
 * set, then posts the number and code. A status-200 reply stores the token, id and phone in
 * SharedPreferencesDB and opens either the profile screen or the main screen. The timer is created
 * in initDate and cancelled in onDestroy.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.LoginModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.utils.NetworkUtils;
import com.evrirel.takeouthorseman.utils.PhoneUtil;
import com.squareup.okhttp.Request;

public class LoginActivity extends BaseActivity {


    private ImageView closeImg;//关闭按钮
    private Button loginBtn;//登录
    private EditText phoneEdit;//手机号
    private EditText codeEdit;//验证码
    private TextView sendmsgText;
    /**
     * Shared by the send handler, getCode and onDestroy; while it runs, the send text is
     * unclickable, so no new code can be requested.
     */
    private TimeCount time;
    private ImageView selectImg;
    /**
     * Flipped only by the agreement image, and read by the login button before login() is called.
     */
    private boolean isAgree = false;//是否同意协议
    private TextView loginText;//本机号一键登录

    /**
     * isBlue is assigned before calling super so it is already false when the base class's
     * onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 登录页不使用蓝色主题
        isBlue = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDate() {
        super.initDate();
        // 60000 ms in total with 1000 ms ticks; onTick divides the time left by 1000, so 59999 ms
        // shows as "59s".
        time = new TimeCount(60000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update sendmsgText after the screen is destroyed.
        time.cancel();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_login);
        closeImg = findViewById(R.id.close_img);
        phoneEdit = findViewById(R.id.phone_edit);
        // The view with id pwd_edit holds the SMS code, not a password.
        codeEdit = findViewById(R.id.pwd_edit);
        sendmsgText = findViewById(R.id.send_msg);
        loginBtn = findViewById(R.id.login_btn);
        selectImg = findViewById(R.id.select_img);
        loginText = findViewById(R.id.login_text);
        phoneEdit.requestFocus();

    }


    @Override
    protected void initActions() {

        //用户协议
        findViewById(R.id.text_userTp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new  Intent(getApplicationContext(),WebviewActivity.class);
                intent.putExtra("title","用户协议");
                intent.putExtra("url","http://203.0.113.10:8989/userAgreement1.html");
                startActivity(intent);
            }
        });


        // 隐私政策
        findViewById(R.id.text_userTp1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new  Intent(getApplicationContext(),WebviewActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("url","http://203.0.113.10:8989/privacyAgreement.html");
                startActivity(intent);
            }
        });


        // 关闭按钮
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 发送验证码
        sendmsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isFastClick flags are dropped before the number is checked.
                if(isFastClick()){
                    return;
                }
                // Only a number accepted by PhoneUtil.isMobileNO is sent. The countdown starts
                // only when the server answers, so the text stays tappable until then.
                if (PhoneUtil.isMobileNO(phoneEdit.getText().toString())) {
                    getCode();
                } else {
                    Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 是否同意协议
        selectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking paints the button green only when both fields already have text.
                // Unchecking always paints it gray, whatever the fields contain.
                if (!isAgree) {
                    selectImg.setBackgroundResource(R.mipmap.select_blue_img);
                    isAgree = true;
                    if (phoneEdit.getText().toString().length() > 0 && codeEdit.getText().toString().length() > 0) {
                        loginBtn.setBackgroundResource(R.mipmap.green_btn);
                    }
                } else {
                    selectImg.setBackgroundResource(R.mipmap.select_gray_img);
                    isAgree = false;
                    loginBtn.setBackgroundResource(R.mipmap.gray_btn);
                }
            }
        });

        // 验证码输入
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit of the code field only. With a filled phone field, the
                // first typed code digit turns the button green.
                if (phoneEdit.getText().toString().length() > 0 && codeEdit.getText().toString().length() > 0) {
                    loginBtn.setBackgroundResource(R.mipmap.green_btn);
                }
            }
        });

        // 登录
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are reported before the agreement is checked. The button's colour
                // plays no part in whether login() runs.
                if (TextUtils.isEmpty(phoneEdit.getText().toString()) || TextUtils.isEmpty(codeEdit.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "手机号或验证码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    if (!isAgree) {
                        Toast.makeText(getApplicationContext(), "请先勾选同意协议后，再登录", Toast.LENGTH_LONG).show();
                    } else {
                        // 确定登录
                        login();
                    }
                }
            }
        });

        // 本机号一键登录
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One-tap login is refused on Wi-Fi and asks the user to enable mobile data.
                // Otherwise control passes to OneKeyLoginActivity.
                if (NetworkUtils.isWifi(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "请开启移动网络", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(LoginActivity.this, OneKeyLoginActivity.class);
                startActivity(intent);

            }
        });



    }




    /**
     * 验证码计时器
     */

    class TimeCount extends CountDownTimer {
        /**
         * Pass the total duration first, then the tick interval, both in milliseconds.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the label, the ability to click and the normal colour, so another code can
            // be requested.
            sendmsgText.setText("获取验证码");
            sendmsgText.setClickable(true);
            sendmsgText.setTextColor(getResources().getColorStateList(R.color.color_text_d));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Clickability is turned off on every tick, and the text shows the whole seconds left,
            // dimmed with color_text8.
            sendmsgText.setClickable(false);
            sendmsgText.setText(millisUntilFinished / 1000 + "s");
            sendmsgText.setTextColor(getResources().getColorStateList(R.color.color_text8));
        }
    }


    /**
     * 获取验证码
     */
    private void getCode() {
        // Sends the phone as the "phone" form field to a path under requestUrl. A failure only
        // shows a toast, and the send text stays available.
        OkHttpClientManager.postAsyn(requestUrl + "/app/common/sendSmsForPhoneCode", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(LoginActivity.this, "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String response) {
                // Any delivered response starts the 60-second lock; the response body is not read.
                time.start();
            }
        }, new OkHttpClientManager.Param("phone", phoneEdit.getText().toString()));
    }

    /**
     * 验证码登录
     */
    private void login() {
        // Sends "telephone" and "smsCode". The reply is parsed into BaseModel wrapping a
        // LoginModel.
        OkHttpClientManager.postAsyn(requestUrl + "/app/rider/riderSignBySmscode", new OkHttpClientManager.ResultCallback<BaseModel<LoginModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(LoginActivity.this, "系统错误", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                // A null model is ignored, with no message shown.
                if (model != null) {
                    // Only status 200 counts as success; any other status shows the server's
                    // message as a toast.
                    if (model.status == 200) {
                        // The token, id and phone are saved before navigation, so the next screen
                        // can read them.
                        SharedPreferencesDB sp = SharedPreferencesDB.getInstance(getApplicationContext());
                        sp.setToken(model.data.token);
                        sp.setUserId(model.data.id);
                        sp.setPhone(model.data.telephone);
                        if(model.data.status!=null){
                            // Status "1" opens PerfectInfoActivity. Any other value, or a null
                            // status, opens MainActivity. This activity is not finished, so it
                            // stays on the back stack.
                            switch (model.data.status) {
                                case "1":
                                    Intent intent = new Intent(LoginActivity.this, PerfectInfoActivity.class);
                                    startActivity(intent);
                                    break;
                                default:
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    break;
                            }
                        }else {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), model.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new OkHttpClientManager.Param("telephone", phoneEdit.getText().toString()), new OkHttpClientManager.Param("smsCode", codeEdit.getText().toString()));
    }
}
