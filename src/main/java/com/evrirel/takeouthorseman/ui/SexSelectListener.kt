/*
 * Receives the sex label picked in SexSelectDialog, shows it, stores "女" as 2 and any other label,
 * null included, as 1, then resubmits the profile through subject().
 */
package com.evrirel.takeouthorseman.ui

import android.widget.TextView
import com.evrirel.takeouthorseman.R
import com.evrirel.takeouthorseman.dialog.SexSelectDialog

internal class SexSelectListener(private val activity: UserInfoActivity) : SexSelectDialog.OnSexSelect {
    override fun sexSelect(selectSex: String?) {
        activity.findViewById<TextView>(R.id.sex_text).setText(selectSex)
        activity.sex = if (selectSex.equals("女")) 2 else 1
        activity.subject()
    }
}
