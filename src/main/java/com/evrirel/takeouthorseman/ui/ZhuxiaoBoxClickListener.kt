/*
 * Acts on a tap on the refund row according to activity.type. With type 0, a confirmed HintDialog
 * is dismissed before activity.tuifei runs; type 1 only shows a toast.
 */
package com.evrirel.takeouthorseman.ui

import android.view.View
import android.widget.Toast
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.dialog.HintDialog

/**
 * The profile's deposit refund row: type 0 may apply after a confirmation, type 1 is under review.
 */
internal class ZhuxiaoBoxClickListener(private val activity: UserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any other type matches no branch, so the tap does nothing.
        when (activity.type) {
            0 -> HintDialog(activity, R.style.dialog, "确定申请退还设备押金吗？") { dialog, confirm ->
                if (confirm) {
                    dialog.dismiss()
                    activity.tuifei()
                }
            }.setTitle("退还押金").setPositiveButton("确认").show()
            1 -> Toast.makeText(activity, "退款申请审核中，请耐心等待", Toast.LENGTH_SHORT).show()
        }
    }
}
