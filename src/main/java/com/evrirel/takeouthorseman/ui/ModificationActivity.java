/*
 * Reads the field type and its current text from the intent. The edited text is posted as a JSON
 * body together with the stored user id. The screen closes on a 200 answer and shows the server
 * message otherwise.
 */
package com.evrirel.takeouthorseman.ui;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one profile field: extra "type" ("1" = name) and its "content"; saving sends it with the
 * user id and closes, and UserInfoActivity reloads on resume.
 */
public class ModificationActivity extends BaseActivity {
    private EditText contentEdit;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_modification);
        ((TextView) findViewById(R.id.title_text)).setText("1".equals(getIntent().getStringExtra("type")) ? "修改姓名" : "修改");
        contentEdit = findViewById(R.id.content_edit);
        // A missing "content" extra leaves the box empty.
        contentEdit.setText(getIntent().getStringExtra("content"));
    }

    @Override
    protected void initActions() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.save_btn).setOnClickListener(v -> save());
    }

    private void save() {
        JSONObject json = new JSONObject();
        try {
            // The text always goes out under "name", whatever type was passed.
            json.put("name", contentEdit.getText().toString());
            json.put("id", sharedPreferencesDB.getUserId());
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent with whatever the object
            // holds.
            e.printStackTrace();
        }
        // Sent as an application/json body through the JSONObject overload of postAsyn.
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appRider/completion", new OkHttpClientManager.ResultCallback<BaseModel<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BaseModel<String> response) {
                if (response != null && response.status == 200) {
                    // Closes without a toast; the caller picks up the change on its own.
                    finish();
                } else if (response != null) {
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                }
            }
        }, json);
    }
}
