/*
 * First-run agreement dialog. It cannot be dismissed by back or outside taps, and it turns cancel
 * into a refusal that closes every tracked screen.
 */
package com.evrirel.takeouthorseman.dialog;

import android.content.Context;

import com.evrirel.takeouthorseman.app.AppManager;

/**
 * The first-run agreement. Agreeing calls positive(); refusing leaves the app.
 */
public class XieyiDialog extends ConfirmDialog {

    public XieyiDialog(Context context, int themeResId) {
        super(context, themeResId, "用户协议与隐私政策", "请您阅读并同意《用户协议》和《隐私政策》后开始使用。", "同意");
        // Back and outside taps are ignored, so the user has to pick one of the two buttons.
        setCancelable(false);
        cancelButton.setText("不同意");
        // Replaces the base class's plain dismiss; refusing finishes every Activity registered
        // with AppManager.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            AppManager.getInstance().finishAllActivity();
        });
    }
}
