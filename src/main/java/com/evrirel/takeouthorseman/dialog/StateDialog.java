package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * A bag's state question. type 1: activate the scanned bag (content = its MAC); type 5: no
 * activations left, lease bags first.
 */
public class StateDialog extends Dialog {
    private DialogClickLisener listener;

    public StateDialog(Context context, int themeResId, int type, String content) {
        super(context, themeResId);
        setContentView(R.layout.dialog_common);
        TextView title = findViewById(R.id.title_text);
        TextView text = findViewById(R.id.content_text);
        Button sure = findViewById(R.id.sure_btn);
        if (type == 5) {
            title.setText("剩余可激活设备数量不足");
            text.setText("请先租赁设备后再激活");
            sure.setText("去租赁");
        } else {
            title.setText("激活设备");
            text.setText("是否激活设备 " + content + "？");
            sure.setText("激活");
        }
        findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        sure.setOnClickListener(v -> {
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
