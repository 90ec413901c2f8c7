package com.evrirel.takeouthorseman.ui

import android.view.View
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.dialog.SexSelectDialog

/**
 * The profile's sex row: the same bottom sheet as PerfectInfoActivity, saved by SexSelectListener.
 */
internal class SexBoxClickListener(private val activity: UserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val sexSelect = SexSelectDialog(activity, R.style.dialog)
        sexSelect.setOnSexSelect(SexSelectListener(activity))
        sexSelect.show()
    }
}
