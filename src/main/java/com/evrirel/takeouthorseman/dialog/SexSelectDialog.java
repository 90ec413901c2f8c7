/*
 * Bottom sheet with two option views and a cancel view. Tapping an option closes the sheet and
 * passes that option's displayed text to an optional callback. Cancel closes it silently.
 */
package com.evrirel.takeouthorseman.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * A bottom sheet offering "男" and "女".
 */
public class SexSelectDialog extends Dialog {
    /**
     * May stay null; then choosing an option only closes the sheet.
     */
    private OnSexSelect onSexSelect;

    public SexSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_sex_select);
        // a sheet along the bottom edge, the screen's width
        Window window = getWindow();
        // Clears the decor view's default padding so the content can reach both screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Both options share one handler. Each handler captures its own TextView, so the callback
        // receives exactly the text that view shows.
        for (int id : new int[]{R.id.man_text, R.id.woman_text}) {
            TextView option = findViewById(id);
            option.setOnClickListener(v -> {
                // Dismissed before the callback runs, so the callback can open another dialog or
                // screen.
                dismiss();
                if (onSexSelect != null) {
                    onSexSelect.sexSelect(option.getText().toString());
                }
            });
        }
        // Cancel closes the sheet without calling onSexSelect.
        findViewById(R.id.cancel_text).setOnClickListener(v -> dismiss());
    }

    public void setOnSexSelect(OnSexSelect onSexSelect) {
        this.onSexSelect = onSexSelect;
    }

    public interface OnSexSelect {
        void sexSelect(String sex);
    }
}
