/*
 * Lets the user pick how many devices to lease, then passes that count and a unit price to the pay
 * screen. initViews wires the count field, the plus and minus buttons and the next button, and
 * then starts an asynchronous price fetch that sets maxNum and money. The fetch callback and the
 * click handlers share those two fields, so until the response arrives the cap stays at 1 and the
 * price at 0.0. The next button checks the typed text against maxNum before it opens the pay
 * screen and finishes this one.
 */
package com.evrirel.takeouthorseman.ui

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.model.BaseModel
import com.evrirel.takeouthorseman.model.HandselPriceModel
import com.evrirel.takeouthorseman.request.OkHttpClientManager
import com.squareup.okhttp.Request

class LeasedDeviceActivity : BaseActivity() {

    /**
     * Current count, kept in step with the edit field by the text watcher and by the plus and
     * minus handlers.
     */
    var num: Int = 1
    var money: Double = 0.0
    /**
     * Upper bound on the count. It starts at 1, takes the server value on success, and is set to 0
     * when the fetch fails.
     */
    var maxNum:Int = 1
    override fun initViews() {
        setContentView(R.layout.activity_leased_device)
        var numEdit : EditText = findViewById<EditText>(R.id.num_edit)
        numEdit.requestFocus()
        numEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Emptying the field leaves num at its last value, so plus and minus keep counting
                // from that number.
                if (!TextUtils.isEmpty(numEdit.text)) {
                    num = Integer.parseInt(numEdit.text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        findViewById<View>(R.id.jia_img).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // With maxNum 3 and num 3 the press is refused, while with num 2 the count becomes
                // 3. After a failed fetch maxNum is 0, so every press is refused.
                if(num >= maxNum){
                    Toast.makeText(this@LeasedDeviceActivity, "不能超过最大持有设备数量！", Toast.LENGTH_LONG).show()
                    return
                }
                num++
                numEdit.setText(num.toString())
                // Moves the cursor after the last digit once setText has replaced the content.
                numEdit.setSelection(numEdit.text.length)
            }

        })
        findViewById<View>(R.id.jian_img).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The minus button never takes the count below 1. At 1 the icon turns gray and a
                // toast is shown instead.
                if(num>1){
                    num--
                    numEdit.setText(num.toString())
                    findViewById<View>(R.id.jian_img).setBackgroundResource(R.mipmap.jian_img)
                }else{
                    findViewById<View>(R.id.jian_img).setBackgroundResource(R.mipmap.jian_gray_img)
                    Toast.makeText(this@LeasedDeviceActivity,"不能再减少了哟！",Toast.LENGTH_LONG).show()
                }
                numEdit.setSelection(numEdit.text.length)
            }

        })
        findViewById<View>(R.id.next_btn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Empty or non-numeric text counts as 0 and is rejected.
                if((numEdit.text.toString().toIntOrNull() ?: 0) == 0){
                    Toast.makeText(this@LeasedDeviceActivity, "请选择租赁设备的个数", Toast.LENGTH_LONG).show()
                    return
                }
                // Checks the typed text rather than num, so a value typed past the cap, such as 5
                // with maxNum 3, is caught here.
                if (numEdit.text.toString().toDouble() > maxNum){
                    Toast.makeText(this@LeasedDeviceActivity, "不能超过最大持有设备数量！", Toast.LENGTH_LONG).show()
                    return
                }

                val intent = Intent(this@LeasedDeviceActivity,LeasedDevicePayActivity::class.java)
                // money is the unit price from the server, or 0.0 if the fetch has not returned
                // yet or has failed.
                intent.putExtra("num",num)
                intent.putExtra("money",money)
                startActivity(intent)
                // Finishing takes this screen off the back stack, so going back from the pay
                // screen does not return here.
                finish()
            }

        })
        findViewById<View>(R.id.back_btn).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.record_text).setOnClickListener {
            val intent = Intent(this@LeasedDeviceActivity,LeasedDeviceRecordActivity::class.java)
            startActivity(intent)
        }
        getDevicePrice()
    }

    fun getDevicePrice(){
        // The fetch starts at the end of initViews, so the click handlers above can run before
        // this callback has written maxNum and money.
        OkHttpClientManager.getAsyn(requestUrl+"/servers/common/getHandselPrice",object : OkHttpClientManager.ResultCallback<BaseModel<HandselPriceModel>>() {
            override fun onError(request: Request, e: Exception) {
                maxNum = 0
                money = 0.0

            }

            override fun onResponse(response: BaseModel<HandselPriceModel>?) {
                // A non-200 status or missing data keeps the previous values, which are 1 and 0.0
                // on first load.
                if(response != null && response.status == 200 && response.data != null){
                    maxNum = response.data!!.maxNum
                    money = response.data!!.price
                }
            }
        })
    }

}
