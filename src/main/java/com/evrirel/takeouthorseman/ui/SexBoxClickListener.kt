package com.evrirel.takeouthorseman.ui

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.dialog.SexSelectDialog

/**
 * The profile's sex row: the same bottom sheet as PerfectInfoActivity, saved by SexSelectListener.
 */
internal class SexBoxClickListener(private val activity: UserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val sexSelect = SexSelectDialog(activity, R.style.dialog)
        val window = sexSelect.window!!
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setGravity(Gravity.BOTTOM)
        sexSelect.setOnSexSelect(SexSelectListener(activity))
        sexSelect.show()
    }
}
