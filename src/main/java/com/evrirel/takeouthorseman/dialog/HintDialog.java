/*
 * Question dialog on the dialog_common layout that reports both buttons to a single listener, with
 * chainable title and confirm-label setters.
 */
package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * A question with cancel and confirm; the listener hears which one was tapped.
 */
public class HintDialog extends Dialog {
    private final TextView titleText;
    private final Button positiveButton;

    /**
     * The listener is called on either tap without a null check, so it has to be supplied.
     */
    public HintDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        setContentView(R.layout.dialog_common);
        titleText = findViewById(R.id.title_text);
        positiveButton = findViewById(R.id.sure_btn);
        ((TextView) findViewById(R.id.content_text)).setText(content);
        // Cancel tells the listener first (confirm = false) and then closes the dialog itself.
        findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            listener.onClick(this, false);
            dismiss();
        });
        // Confirm does not dismiss; the listener gets the dialog and has to close it when it is
        // done.
        positiveButton.setOnClickListener(v -> listener.onClick(this, true));
    }

    /**
     * Returns this so title and button label can be chained after the constructor.
     */
    public HintDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    public HintDialog setPositiveButton(String name) {
        positiveButton.setText(name);
        return this;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
