package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;
import com.evrirel.takeouthorseman.app.AppManager;

/**
 * The first-run agreement. Agreeing calls positive(); refusing leaves the app.
 */
public class XieyiDialog extends Dialog {
    private DialogClickLisener listener;

    public XieyiDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_common);
        setCancelable(false);
        ((TextView) findViewById(R.id.title_text)).setText("用户协议与隐私政策");
        ((TextView) findViewById(R.id.content_text)).setText("请您阅读并同意《用户协议》和《隐私政策》后开始使用。");
        Button refuse = findViewById(R.id.cancel_btn);
        refuse.setText("不同意");
        refuse.setOnClickListener(v -> {
            dismiss();
            AppManager.getInstance().finishAllActivity();
        });
        Button agree = findViewById(R.id.sure_btn);
        agree.setText("同意");
        agree.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.positive();
            }
        });
    }

    public void setListener(DialogClickLisener listener) {
        this.listener = listener;
    }

    public interface DialogClickLisener {
        void positive();
    }
}
