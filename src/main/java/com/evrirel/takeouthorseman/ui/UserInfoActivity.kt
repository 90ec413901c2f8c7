/*
 * Shows and edits the rider's profile. getInfo loads the details from the server, fills the
 * avatar, name, phone, sex and binding rows, and caches them in fields that the click handlers
 * pass to other screens. Edits go back through subject, which posts name, sex, image and the
 * stored user id, then calls getInfo again so the screen matches the server. An avatar change runs
 * picker → upload → subject → getInfo. onResume re-runs getInfo and getPrice, and an RxBus message
 * refreshes the screen while it is open.
 */
package com.evrirel.takeouthorseman.ui

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.db.SharedPreferencesDB
import com.evrirel.takeouthorseman.model.BaseModel
import com.evrirel.takeouthorseman.model.RxBusModel
import com.evrirel.takeouthorseman.model.TuiFeiModel
import com.evrirel.takeouthorseman.model.UserInfoModel
import com.evrirel.takeouthorseman.request.OkHttpClientManager
import com.evrirel.takeouthorseman.request.RxBus
import com.evrirel.takeouthorseman.utils.ImageUtils
import com.mx.imgpicker.builder.MXPickerBuilder
import com.mx.imgpicker.models.MXPickerType
import com.mx.starter.MXStarter
import com.squareup.okhttp.Request
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONException
import org.json.JSONObject

class UserInfoActivity : BaseActivity() {
    override fun initDate() {
        super.initDate()
        // The subscription lives from initDate until onDestroy disposes it; only messages whose
        // msg is "102" trigger a reload, and all others are ignored.
        subscribe = RxBus.getDefault().toObservable(RxBusModel::class.java)
            .subscribe(object : Consumer<RxBusModel> {
                @Throws(Exception::class)
                override fun accept(model: RxBusModel) {
                    if (model.msg.equals("102")) {
                        getInfo()
                    }
                }
            })
    }

    /**
     * Set by getInfo. The Alipay block runs after the WeChat block, so the value that remains is
     * the Alipay binding state, which the Alipay row passes to BindingActivity.
     */
    var isBindApliay = false
    var subscribe: Disposable? = null
    /**
     * Disposing stops the bus from calling getInfo on a destroyed activity; the null check covers
     * the case where initDate never subscribed.
     */
    override fun onDestroy() {
        super.onDestroy()
        subscribe?.let { it.dispose() }
    }

    override fun initViews() {
        setContentView(R.layout.activity_user_info)
        findViewById<View>(R.id.back_btn).setOnClickListener {
            finish()
        }
        // The picker allows one image and the camera; the callback uploads only the first path and
        // does nothing if nothing was picked.
        findViewById<View>(R.id.head_box).setOnClickListener {
            MXStarter.start(
                this,
                MXPickerBuilder()
                    .setType(MXPickerType.Image)
                    .setMaxSize(1)
                    .setCameraEnable(true)
                    .createIntent(this@UserInfoActivity)
            ) { _, data ->
                val paths = MXPickerBuilder.getPickerResult(data)
                if (paths.isNotEmpty()) {
                    upload(paths[0])
                }
            }
        }
        findViewById<RelativeLayout>(R.id.name_box).setOnClickListener {
            // Sends the cached name rather than the label text, so it is whatever getInfo last
            // stored, or empty before the first load.
            val intent = Intent(applicationContext, ModificationActivity::class.java)
            intent.putExtra("type", "1")
            intent.putExtra("content", name)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.phone_box).setOnClickListener {
            // Phone editing opens only after getInfo has stored a non-empty number; otherwise the
            // tap does nothing.
            if (!TextUtils.isEmpty(phone)) {
                val intent = Intent(applicationContext, EditPhoneActivity::class.java)
                intent.putExtra("phone", phone)
                startActivity(intent)
            }

        }
        findViewById<RelativeLayout>(R.id.sex_box).setOnClickListener(SexBoxClickListener(this))
        // For WeChat the bound flag comes from the openid itself, where empty means unbound, while
        // the Alipay row uses isBindApliay; the WeChat row sends type 1 and the Alipay row sends
        // type 2.
        findViewById<RelativeLayout>(R.id.wechat_box).setOnClickListener {
            val intent = Intent(applicationContext, BindingActivity::class.java)
            intent.putExtra("type", 1)
            if (TextUtils.isEmpty(weixinOpenid))
                intent.putExtra("isBind", false)
            else
                intent.putExtra("isBind", true)
            intent.putExtra("account", weixinOpenid)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.alipay_box).setOnClickListener {
            val intent = Intent(applicationContext, BindingActivity::class.java)
            intent.putExtra("type", 2)
            intent.putExtra("isBind", isBindApliay)
            intent.putExtra("account", apliayOpenid)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.zhuxiao_box).setOnClickListener(ZhuxiaoBoxClickListener(this))
    }

    /**
     * Refund state from getPrice: 0 when the application status is "2" and 1 when it is "3"; any
     * other or empty status keeps the previous value, which starts at 0.
     */
    var type = 0

    /**
     * Fetches the refund application state. Network errors are dropped silently, and a non-200
     * reply or a missing data object shows the server message.
     */
    private fun getPrice() {
        OkHttpClientManager.getAsyn(requestUrl + "/servers/refundApplication/apply",
            object : OkHttpClientManager.ResultCallback<BaseModel<TuiFeiModel?>?>() {
                override fun onError(request: Request, e: Exception) {}
                override fun onResponse(response: BaseModel<TuiFeiModel?>?) {
                    if (response != null) {
                        if (response.status == 200 && response.data != null) {
                            if (!TextUtils.isEmpty(response.data!!.status)) {
                                when (response.data!!.status) {
                                    "2" -> {
                                        type = 0
                                    }
                                    "3" -> {
                                        type = 1
                                    }
                                }
                            }
                        } else
                            Toast.makeText(applicationContext, response.message, Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Submits a refund application with a fixed cashPledge parameter. Success is announced only
     * when the server returns true, so a 200 reply carrying false shows nothing.
     */
    fun tuifei() {
        OkHttpClientManager.postAsyn(requestUrl + "/servers/refundApplication/application",
            object : OkHttpClientManager.ResultCallback<BaseModel<Boolean?>?>() {
                override fun onError(request: Request, e: Exception) {
                    Toast.makeText(this@UserInfoActivity, "系统错误", Toast.LENGTH_LONG).show()
                }

                override fun onResponse(response: BaseModel<Boolean?>?) {
                    if (response != null) {
                        if (response.status == 200) {
                            if (response.data!!) {
                                Toast.makeText(this@UserInfoActivity, "提交成功，请耐心等待后台审核！", Toast.LENGTH_LONG).show()
                            }
                        } else
                            Toast.makeText(this@UserInfoActivity, response.message, Toast.LENGTH_LONG).show()
                    }
                }
            },
            OkHttpClientManager.Param("cashPledge", "123"))
    }

    /**
     * Runs on every return to the screen, so changes made in ModificationActivity,
     * EditPhoneActivity or BindingActivity appear without extra wiring; on first launch it also
     * does the initial load.
     */
    override fun onResume() {
        super.onResume()
        getInfo()
        getPrice()
    }

    /**
     * Turns the picked image file into a string with ImageUtils.bitmapToString and posts it as
     * "img"; the server's data becomes the new img value, which subject then saves to the profile.
     */
    fun upload(path: String?) {
        val imgs = ImageUtils.bitmapToString(path)
        Log.e(":2222222222222222222", imgs)
        OkHttpClientManager.postAsyn(requestUrl + "/servers/common/uploadbase64",
            object : OkHttpClientManager.ResultCallback<BaseModel<String?>?>() {
                override fun onError(request: Request, e: Exception) {
                    Toast.makeText(this@UserInfoActivity, "系统错误", Toast.LENGTH_LONG).show()
                }

                override fun onResponse(response: BaseModel<String?>?) {
                    if (response != null) {
                        if (response.status == 200) {
                            // img keeps this value, so every later subject call resends it,
                            // including one made for a sex change.
                            img = response.data.toString()
                            subject()
                        } else Toast.makeText(this@UserInfoActivity, response.message, Toast.LENGTH_LONG).show()
                    }
                }
            },
            OkHttpClientManager.Param("img", imgs))
    }

    /**
     * Reads the profile and updates the views and the cached fields; a network error or a non-200
     * status does nothing and leaves the previous values on screen.
     */
    fun getInfo() {
        OkHttpClientManager.getAsyn(
            requestUrl + "/servers/appRider/details",
            object : OkHttpClientManager.ResultCallback<BaseModel<UserInfoModel?>?>() {
                override fun onError(request: Request, e: Exception) {}
                override fun onResponse(response: BaseModel<UserInfoModel?>?) {
                    if (response != null && response.status == 200) {
                        val options = RequestOptions()
                            .centerCrop()
                            .placeholder(R.mipmap.default_head)
                            .error(R.mipmap.default_head)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)

                        // Circle-cropped avatar that falls back to default_head when loading
                        // fails.
                        Glide.with(this@UserInfoActivity.context)
                            .load(response.data!!.img)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()).error(R.mipmap.default_head))
                            .into(findViewById<ImageView>(R.id.head_img))
                        // A blank name from the server leaves both the field and the label
                        // unchanged.
                        if (!TextUtils.isEmpty(response.data!!.name)) {
                            name = response.data!!.name!!
                            findViewById<TextView>(R.id.name_text).setText(name)
                        }
                        // A null telephone becomes an empty string, which disables the phone row;
                        // the label is overwritten only when the number is non-empty.
                        phone = if (response.data?.telephone == null) "" else response.data?.telephone!!
                        if (!TextUtils.isEmpty(phone)) {
                            findViewById<TextView>(R.id.phone_text).setText(phone)
                        }
                        if (response.data!!.wxOpenid != null) {
                            weixinOpenid = response.data!!.wxOpenid!!
                        }
                        // Null and empty openids both count as unbound, and clear the last one.
                        if (response.data!!.wxOpenid == null || TextUtils.isEmpty(response.data!!.wxOpenid)) {
                            weixinOpenid = ""
                            findViewById<TextView>(R.id.wechat_text).setText("未绑定")
                            isBindApliay = false
                            findViewById<TextView>(R.id.wechat_text).setTextColor(resources.getColorStateList(R.color.color_text8))
                        } else {
                            weixinOpenid = response.data!!.wxOpenid!!
                            isBindApliay = true
                            findViewById<TextView>(R.id.wechat_text).setText("已绑定")
                            findViewById<TextView>(R.id.wechat_text).setTextColor(resources.getColorStateList(R.color.color_blue2))
                        }
                        // Alipay state depends on zfbUserId alone, and the id is stored only when
                        // it is present.
                        if (response.data!!.zfbUserId == null || TextUtils.isEmpty(response.data!!.zfbUserId)) {
                            findViewById<TextView>(R.id.alipay_text).setText("未绑定")
                            isBindApliay = false
                            findViewById<TextView>(R.id.alipay_text).setTextColor(resources.getColorStateList(R.color.color_text8))
                        } else {
                            apliayOpenid = response.data!!.zfbUserId!!
                            isBindApliay = true
                            findViewById<TextView>(R.id.alipay_text).setText("已绑定")
                            findViewById<TextView>(R.id.alipay_text).setTextColor(resources.getColorStateList(R.color.color_blue2))
                        }
                        // Sex is cached for subject; 1 shows 男 and any other value, such as 2,
                        // shows 女, which matches how SexSelectListener encodes the choice.
                        sex = response.data!!.sex!!
                        if (response.data!!.sex == 1) {
                            findViewById<TextView>(R.id.sex_text).setText("男")
                        } else {
                            findViewById<TextView>(R.id.sex_text).setText("女")
                        }
                    }
                }
            })
    }

    /**
     * Profile values cached by getInfo, with img also set by upload and sex by SexSelectListener;
     * they stay empty (sex stays 1) until the first load.
     */
    var phone = ""
    var weixinOpenid = ""
    var apliayOpenid = ""
    var sex = 1
    var name = ""
    var img = ""
    /**
     * Posts the profile as JSON. The name is read from the name label rather than the name field,
     * img is sent only after an upload, and id comes from SharedPreferencesDB. A JSONException is
     * only printed, so the request still goes out with the keys added before it. A 200 reply calls
     * getInfo to redisplay the saved data, and any other status shows the server message.
     */
    fun subject() {
        val json = JSONObject()
        try {
            json.put("name", findViewById<TextView>(R.id.name_text).getText())
            json.put("sex", sex)
            if (!TextUtils.isEmpty(img)) json.put("img", img)
            val sp = SharedPreferencesDB.getInstance(applicationContext)
            json.put("id", sp.getUserId())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OkHttpClientManager.postAsyn(requestUrl + "/servers/appRider/completion",
            object : OkHttpClientManager.ResultCallback<BaseModel<String?>?>() {
                override fun onError(request: Request, e: Exception) {
                    Toast.makeText(this@UserInfoActivity, "系统错误", Toast.LENGTH_LONG).show()
                }
                override fun onResponse(response: BaseModel<String?>?) {
                    if (response != null) {
                        if (response.status == 200) {
                            getInfo()
                        } else {
                            Toast.makeText(applicationContext, response.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, json)

    }
}
