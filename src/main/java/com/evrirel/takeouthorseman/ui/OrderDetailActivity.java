/*
 * Fetches one order by the intent's "id" and builds its view with OrderAdapter for a one-item
 * list. The row goes into order_box, so the detail looks exactly like the order list entry.
 */
package com.evrirel.takeouthorseman.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.adapter.OrderAdapter;
import com.evrirel.takeouthorseman.model.BaseModel;
import com.evrirel.takeouthorseman.model.OrderModel;
import com.evrirel.takeouthorseman.request.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.Collections;

/**
 * One order (extra "id"), drawn as its row in the order list draws it.
 */
public class OrderDetailActivity extends BaseActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_order_detail);
        ((TextView) findViewById(R.id.title_text)).setText("订单详情");
        // The id is added to the query unencoded; a missing extra puts the text "null" in the URL.
        getDetail(getIntent().getStringExtra("id"));
    }

    @Override
    protected void initActions() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
    }

    private void getDetail(String id) {
        OkHttpClientManager.getAsyn(requestUrl + "/servers/appOrder/orderDetail?id=" + id, new OkHttpClientManager.ResultCallback<BaseModel<OrderModel>>() {
            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BaseModel<OrderModel> response) {
                if (response != null && response.status == 200 && response.data != null) {
                    // The list adapter is reused only to build the row with the same layout and
                    // binding as the list.
                    OrderAdapter adapter = new OrderAdapter(OrderDetailActivity.this);
                    adapter.setList(Collections.singletonList(response.data));
                    ViewGroup box = findViewById(R.id.order_box);
                    // Position 0 of the one-item list. A null convertView forces a fresh row, and
                    // box is passed as parent for layout params.
                    View row = adapter.getView(0, null, box);
                    // Any click handler on the row is removed, so tapping the detail does not open
                    // anything.
                    row.setOnClickListener(null);
                    // Clears whatever order_box held before, so only this row is shown.
                    box.removeAllViews();
                    box.addView(row);
                } else if (response != null) {
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
