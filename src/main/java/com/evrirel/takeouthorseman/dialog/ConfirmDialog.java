/*
 * Base confirm dialog built on the dialog_common layout. It puts the given title, text and confirm
 * label in place. Cancel only closes it. Confirm closes it, notifies an optional listener, then
 * runs the onPositive hook for subclasses.
 */
package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * A title, a text, cancel and confirm: confirming closes the dialog and calls positive().
 */
public class ConfirmDialog extends Dialog {
    /**
     * Protected so subclasses can relabel the cancel button and replace its click handler.
     */
    protected final Button cancelButton;
    private DialogClickLisener listener;

    protected ConfirmDialog(Context context, int themeResId, String title, String content, String sure) {
        super(context, themeResId);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.title_text)).setText(title);
        ((TextView) findViewById(R.id.content_text)).setText(content);
        cancelButton = findViewById(R.id.cancel_btn);
        // Cancel dismisses only; neither the listener nor onPositive hears about it.
        cancelButton.setOnClickListener(v -> dismiss());
        Button sureButton = findViewById(R.id.sure_btn);
        sureButton.setText(sure);
        // The order is fixed: dismiss, then the listener, then the subclass hook. In UpdateDialog,
        // for example, the download starts only after positive() has returned.
        sureButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.positive();
            }
            onPositive();
        });
    }

    /** What the dialog itself does once confirmed, after the listener. */
    protected void onPositive() {
    }

    public void setListener(DialogClickLisener listener) {
        this.listener = listener;
    }

    public interface DialogClickLisener {
        void positive();
    }
}
