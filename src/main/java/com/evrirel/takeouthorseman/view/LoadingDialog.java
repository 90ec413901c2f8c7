package com.evrirel.takeouthorseman.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * A small spinner with a line of text, shown while a request or a lock session runs.
 */
public class LoadingDialog extends Dialog {
    private final TextView contentText;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        contentText = findViewById(R.id.content_text);
    }

    public void setContent(String content) {
        contentText.setText(content);
    }
}
