/*
 * Shows a payment-success screen with a title and amount taken from the launching intent's extras,
 * plus exits to go back, to open the leased-device record list, or to return to the main screen.
 * initDate fills type and money, and initViews reads them to set the texts and decide whether the
 * record links do anything.
 */
package com.evrirel.takeoutbusiness.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.app.AppManager
import com.evrirel.takeouthorseman.ui.BaseActivity
import com.evrirel.takeouthorseman.ui.LeasedDeviceRecordActivity
import com.evrirel.takeouthorseman.ui.MainActivity

class LeasedDevicePaySuccessActivity : BaseActivity() {

    // 1 = device deposit payment
    var type: Int = 1
    var money: String = ""

    override fun initDate() {
        super.initDate()
        val bundle = intent.extras
        if (bundle != null) {
            // getInt returns 0 when "type" is missing, so the generic title shows and neither
            // record link responds.
            type = bundle.getInt("type")
            // If "Money" is absent, getString gives null and toString turns it into the text
            // "null", which then appears in the amount.
            money = bundle.getString("Money").toString()
        }
    }

    override fun initViews() {
        setContentView(R.layout.activity_leased_device_pay_success)
        var title = findViewById<TextView>(R.id.pay_text)
        var number = findViewById<TextView>(R.id.pay_money_text)
        number.text = "金额：$money" + "元"
        if (type == 1)
            title.text = "设备押金支付成功"
        else
            title.text = "支付成功"

        findViewById<View>(R.id.back_btn).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.record_text).setOnClickListener {
            if (type == 1) {
                val intent = Intent(this@LeasedDevicePaySuccessActivity, LeasedDeviceRecordActivity::class.java)
                startActivity(intent)
            }
        }
        findViewById<View>(R.id.record_btn).setOnClickListener {
            // Both record views open the record list only for the deposit type 1.
            if (type == 1) {
                val intent = Intent(this@LeasedDevicePaySuccessActivity, LeasedDeviceRecordActivity::class.java)
                startActivity(intent)
            }
        }
        findViewById<View>(R.id.sure_btn).setOnClickListener {
            // Closes every activity AppManager tracks, then starts MainActivity.
            AppManager.getInstance().finishAllActivity()
            val intent = Intent(this@LeasedDevicePaySuccessActivity, MainActivity::class.java)
            startActivity(intent)
        }
    }
}
