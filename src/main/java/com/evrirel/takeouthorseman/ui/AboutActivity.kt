package com.evrirel.takeouthorseman.ui

import android.widget.TextView

import com.evrirel.takeouthorseman.R

class AboutActivity : BaseActivity(){
    override fun initViews() {
        setContentView(R.layout.activity_about)
        // versionCode is the integer build number, not the version name, so the label reads "v"
        // plus that number.
        val versionCode = packageManager.getPackageInfo(packageName,0).versionCode
        var versionText : TextView = findViewById(R.id.version_text)
        versionText.setText("当前版本 v$versionCode \n版权所有 Example Corp.")

    }
    override fun initActions() {
        super.initActions()
    }
}
