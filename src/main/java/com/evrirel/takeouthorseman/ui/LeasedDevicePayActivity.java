/*
 * Shows the device count and total price for leasing devices and starts the order through the
 * inherited addOrder. initDate reads the count and the unit price from the Intent. initViews
 * multiplies them into the total that is shown and paid. A record link opens the lease history.
 */
package com.evrirel.takeouthorseman.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

public class LeasedDevicePayActivity extends BasePayActivity {
    private TextView deviceMoneyText;
    private TextView deviceNumText;

    @Override
    protected void initDate() {
        super.initDate();
        // num and money are fields of BasePayActivity. A missing extra gives 0, and then the total
        // is 0 and the confirm button does nothing.
        num = getIntent().getIntExtra("num", 0);
        money = getIntent().getDoubleExtra("money", 0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_leased_device_pay);
        deviceMoneyText = findViewById(R.id.device_money_text);
        deviceNumText = findViewById(R.id.device_num_text);

        super.initViews();
        deviceNumText.setText("" + num);
        // From here on, money holds the total rather than the unit price. For example, 2 devices
        // at 15.5 become 31.0, shown as "31.0".
        money *= num;
        deviceMoneyText.setText("" + money);
        findViewById(R.id.sure_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BaseActivity.isFastClick()) return;
                // Orders only when the total is positive. A zero count or a zero price makes the
                // tap do nothing.
                if (money > 0) {
                    addOrder();
                }
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens the lease history without closing this screen.
        findViewById(R.id.record_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LeasedDeviceRecordActivity.class);
                startActivity(intent);
            }
        });

    }
}
