/*
 * Changes the user's phone number in two server steps guarded by an SMS code. Tapping "send"
 * checks the new number locally, then asks the server whether it may be used. Only then is the
 * code sent and a 60-second countdown started, which blocks resending. Once both fields have text,
 * the update button submits the old number, the new number and the code. On success the form is
 * swapped for a success panel.
 */
package com.evrirel.takeouthorseman.ui;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.evrirel.takeouthorseman.utils.CommonUtil;
import com.evrirel.takeouthorseman.utils.KeyboardUtils;
import com.squareup.okhttp.Request;

public class EditPhoneActivity extends BaseActivity {
    private TextView oldText;
    private EditText newEdit;
    private EditText codeEdit;
    private Button updateBtn;
    private Button sure_btn;
    private TextView now_phone_text;

    private LinearLayout updateBox;
    private RelativeLayout successBox;
    private TextView sendMsgText;

    private String oldPhone;
    /**
     * Countdown of 60 s with 1 s ticks. It is shared by getCode, which starts it, and onDestroy,
     * which cancels it.
     */
    private TimeCount time;

    @Override
    protected void initDate() {
        super.initDate();
        time = new TimeCount(60000, 1000);
        oldPhone = getIntent().getStringExtra("phone");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that later ticks do not update views of a finished activity.
        time.cancel();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_edit_phone);
        sendMsgText = findViewById(R.id.send_msg);
        oldText = findViewById(R.id.old_phone_text);
        newEdit = findViewById(R.id.new_phone_text);
        codeEdit = findViewById(R.id.code_text);
        updateBtn = findViewById(R.id.update_btn);
        sure_btn = findViewById(R.id.sure_btn);
        now_phone_text = findViewById(R.id.now_phone_text);

        updateBox = findViewById(R.id.update_box);
        successBox = findViewById(R.id.success_box);

        oldText.setText("原手机号：" + oldPhone);

        // Puts the cursor in the new-number field on open.
        newEdit.requestFocus();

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

        newEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turns the button green once both the number and the code have text. This watcher
                // and the code-field watcher run the same check, so either field can complete it.
                if (newEdit.getText().toString().length() > 0 && codeEdit.getText().toString().length() > 0) {
                    updateBtn.setBackgroundResource(R.mipmap.green_btn);
                }
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (newEdit.getText().toString().length() > 0 && codeEdit.getText().toString().length() > 0) {
                    updateBtn.setBackgroundResource(R.mipmap.green_btn);
                }
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap throttle shared through BaseActivity: a tap that comes too soon after the
                // last one is ignored.
                if (isFastClick()) return;

                // Submits only when both fields have text. The server is left to validate the code
                // and the number.
                if (newEdit.getText().toString().length() > 0 && codeEdit.getText().toString().length() > 0) {
                    KeyboardUtils.hideKeyboard(view);
                    edit();
                }
            }
        });

        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sendMsgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFastClick()) return;

                // A new number equal to the old one is rejected before any request is made.
                if (oldPhone.equals(newEdit.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "新手机号与原手机号一样，请更换新手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // CommonUtil.isPhone decides the format. Only numbers that pass it reach the
                // existence check, and only after that is a code sent.
                if (CommonUtil.isPhone(newEdit.getText().toString())) {
                    sendSmsForPhoneCodeExists();
                } else {
                    Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 验证手机号是否已经注册
     */
    private void sendSmsForPhoneCodeExists() {
        // The code is requested only when this check returns status 200. A request error shows
        // a toast.
        OkHttpClientManager.getAsyn(requestUrl + "/app/common/sendSmsForPhoneCodeExists?phone=" + newEdit.getText().toString(), new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            // A request failure shows a generic "system error" toast.
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(BaseModel<String> model) {
                // A null model ends the flow silently; no toast is shown and no code is requested.
                if (model != null) {
                    if (model.status == 200) {
                        getCode();
                    } else {
                        Toast.makeText(getApplicationContext(), model.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Posts the new number to the send-code endpoint. The response body is not inspected, so any
     * successful HTTP response starts the countdown.
     */
    private void getCode() {
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("phone", newEdit.getText().toString()),
        };

        OkHttpClientManager.postAsyn(requestUrl + "/app/common/sendSmsForPhoneCode", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String model) {
                time.start();
            }
        }, params);

    }

    /**
     * Sends the old number, the new number and the SMS code. Only status 200 counts as success;
     * any other status shows the server's message and keeps the form.
     */
    private void edit() {

        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("oldTelephone", oldPhone),
                new OkHttpClientManager.Param("newTelephone", newEdit.getText().toString()),
                new OkHttpClientManager.Param("smsCode", codeEdit.getText().toString()),
        };

        OkHttpClientManager.postAsyn(requestUrl + "/servers/appRider/updateTelephone", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(BaseModel<String> model) {
                if (model != null) {
                    if (model.status == 200) {
                        // Shows the number as typed in the field, not one returned by the server.
                        now_phone_text.setText(newEdit.getText().toString());

                        updateBox.setVisibility(View.GONE);
                        successBox.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getApplicationContext(), model.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, params);

    }

    /**
     * Drives the resend link during the countdown: unclickable and grey while counting down,
     * clickable again with its original label when it ends.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendMsgText.setText("获取验证码");
            sendMsgText.setClickable(true);
            sendMsgText.setTextColor(getResources().getColorStateList(R.color.color_text_d));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendMsgText.setClickable(false);
            // Integer division drops the fraction, so 42700 ms left shows "42s".
            sendMsgText.setText(millisUntilFinished / 1000 + "s");
            sendMsgText.setTextColor(getResources().getColorStateList(R.color.color_text8));
        }
    }

}
