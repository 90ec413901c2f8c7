/*
 * Collects the rider's name and sex and posts them to the server's completion endpoint, then opens
 * MainActivity when the reply status is 200. initViews binds the layout's views, and initActions
 * attaches listeners to those same views, so initActions needs initViews to have run first or the
 * listener setup fails on null fields. The sex dialog writes both the label shown in sexEdit and
 * the numeric sex field. The register button checks the numeric field, not the label, before
 * subject() builds and sends the request.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.dialog.SexSelectDialog;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfectInfoActivity extends BaseActivity{
    private EditText nameEdit;
    private TextView sexEdit;
    private Button registerBtn;
    private RelativeLayout sexBox;


    /**
     * Sex code sent to the server. It stays 0 until the dialog reports a choice and is then 1 or
     * 2; the register handler refuses to submit while it is 0.
     */
    private int sex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any use of isBlue during the base class's onCreate already
        // sees false.
        isBlue = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_perfect_info);
        sexBox = findViewById(R.id.sex_box);
        nameEdit = findViewById(R.id.name_edit);
        sexEdit = findViewById(R.id.sex_edit);
        registerBtn = findViewById(R.id.register_btn);

        nameEdit.requestFocus();
    }

    @Override
    protected void initActions() {
        super.initActions();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both watchers run the same check, so whichever field changes last turns the button blue
        // once both hold text. Neither watcher sets any other background, so clearing a field
        // later leaves blue_bg2 in place.
        sexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameEdit.getText().toString().length() > 0 &&
                        sexEdit.getText().toString().length() > 0) {
                    registerBtn.setBackgroundResource(R.drawable.blue_bg2);
                }
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameEdit.getText().toString().length() > 0 &&
                        sexEdit.getText().toString().length() > 0) {
                    registerBtn.setBackgroundResource(R.drawable.blue_bg2);
                }
            }
        });

        sexBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is sized to full width and wrapped height and pinned to the bottom.
                // Zeroing the decor view's padding lets that width reach the screen edges.
                SexSelectDialog sexSelect = new SexSelectDialog(PerfectInfoActivity.this, R.style.dialog);
                Window window = sexSelect.getWindow();
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                sexSelect.setOnSexSelect(new SexSelectDialog.OnSexSelect() {
                    @Override
                    public void sexSelect(String sex_str) {
                        sexEdit.setText(sex_str);
                        // Only the exact label "女" gives 2. Any other string the dialog reports
                        // gives 1, so the dialog's label text must match this literal.
                        if (sex_str.equals("女")) {//女
                            sex = 2;
                        } else {//男
                            sex = 1;
                        }
                    }
                });
                sexSelect.show();
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completeness is judged by the name text and the numeric sex code. For example, a
                // name of "A" with sex still 0 shows the toast and sends nothing.
                if (TextUtils.isEmpty(nameEdit.getText().toString()) || sex == 0) {
                    Toast.makeText(getApplicationContext(), "填写信息不完整", Toast.LENGTH_LONG).show();
                } else {
                    subject();
                }
            }
        });
    }

    /**
     * Builds the body {name, sex, id}, with id being the user id stored in SharedPreferencesDB,
     * and posts it to requestUrl plus the completion path. If a put throws, the stack trace is
     * printed and the request still goes out with whatever keys were already added.
     */
    private void subject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name",nameEdit.getText().toString());
            jsonObject.put("sex",sex);
            jsonObject.put("id",SharedPreferencesDB.getInstance(getApplicationContext()).getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appRider/completion", new OkHttpClientManager.ResultCallback<BaseModel<Integer>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(PerfectInfoActivity.this, "系统错误", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(BaseModel<Integer> response) {
                // A null response is ignored silently. Any status other than 200 shows the
                // server's message, and the rider stays on this screen.
                if (response != null) {
                    if (response.status == 200) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    } else {
                        Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, jsonObject);

    }
}
