/*
 * Shows one lease record, fetched by its id. initDate reads the id extra, and initViews sets the
 * layout and requests the record detail. The response callback then fills the text views.
 * getDetail builds its URL from id, so id has to be set before getDetail runs.
 */
package com.evrirel.takeouthorseman.ui

import android.widget.TextView
import android.widget.Toast

import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.model.BaseModel
import com.evrirel.takeouthorseman.model.LeaseModel
import com.evrirel.takeouthorseman.request.OkHttpClientManager
import com.squareup.okhttp.Request

class LeasedDeviceRecordDetailActivity : BaseActivity() {

    /**
     * Empty until initDate reads it from the intent extras, then sent as the id query parameter.
     */
    var id : String = ""

    override fun initDate() {
        super.initDate()
        if (intent.extras != null) {
            // Calling toString on a missing id extra gives the text "null", and that text is then
            // sent in the query.
            id = intent.getStringExtra("id").toString()
        }
    }

    override fun initViews() {
        setContentView(R.layout.activity_leased_device_record_detail)
        getDetail()
    }

    override fun initActions() {
        super.initActions()
    }

    fun getDetail(){
        OkHttpClientManager.getAsyn(requestUrl+"/servers/appLeaseRecord/recordDetail?id="+id,object : OkHttpClientManager.ResultCallback<BaseModel<LeaseModel>>() {
            // On failure every field keeps its layout default, and a toast tells so.
            override fun onError(request: Request, e: Exception) {
                Toast.makeText(this@LeasedDeviceRecordDetailActivity, "系统错误", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(response: BaseModel<LeaseModel>?) {
                // A null response is ignored, and the views keep their layout defaults.
                if(response != null){
                    if(response.status == 200 && response.data != null){
                        var data = response.data!!
                        // The numeric deposit and device count are turned into text with toString
                        // before they are shown.
                        findViewById<TextView>(R.id.yajing_text).setText(data.cashPledge.toString())
                        findViewById<TextView>(R.id.num_text).setText(data.deviceNmuber.toString())
                        // Only codes 1 and 2 are mapped here. Any other status leaves the state
                        // view showing its layout text.
                        when(data.orderStatus){
                            "1" -> findViewById<TextView>(R.id.state_text).setText("已支付")
                            "2" -> findViewById<TextView>(R.id.state_text).setText("未支付")
                        }
                        // As with the status, pay codes other than 1 and 2 leave the pay type view
                        // unchanged.
                        when(data.pay){
                            "1" -> findViewById<TextView>(R.id.pay_type_text).setText("支付宝")
                            "2" -> findViewById<TextView>(R.id.pay_type_text).setText("微信")
                        }
                        // The record id is shown as the order number.
                        findViewById<TextView>(R.id.order_number_text).setText(data.id)
                        findViewById<TextView>(R.id.time_text).setText(data.createTime)
                    }else{
                        // A status other than 200, or a 200 with no data, shows the server's
                        // message in a short toast.
                        Toast.makeText(applicationContext, response.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

    }










}
