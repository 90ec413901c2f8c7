/*
 * Walks a fresh install from SplashActivity through the agreement dialog and SMS login to
 * PerfectInfoActivity, asserting nothing and printing each screen's visible text to standard
 * output. print writes one titled block per screen, built by collect, which walks the view tree
 * depth first.
 */
package com.evrirel.takeouthorseman;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.evrirel.takeouthorseman.ui.PerfectInfoActivity;
import com.evrirel.takeouthorseman.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test run): the app on a fresh install, launched
 * from SplashActivity under Robolectric against the backend replacement, printing each screen.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        setWifi(true);
        SplashActivity splash = open(SplashActivity.class);
        Dialog agreement = ShadowDialog.getLatestDialog();
        print("agreement dialog", agreement.getWindow().getDecorView());
        tap(agreement.findViewById(R.id.sure_btn));
        LoginActivity login = follow(splash, LoginActivity.class);
        print(login);
        String phone = "13900000000";
        ((EditText) login.findViewById(R.id.phone_edit)).setText(phone);
        tap(login.findViewById(R.id.send_msg));
        // Waits for the server to hold a code for the number and types that code, in place of
        // watching the countdown label.
        waitFor("the SMS code", () -> server.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.pwd_edit)).setText(server.lastSmsCode(phone));
        tap(login.findViewById(R.id.select_img));
        tap(login.findViewById(R.id.login_btn));
        waitFor("the next screen", () -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        print(follow(login, PerfectInfoActivity.class));
    }

    private static void print(Activity activity) {
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        StringBuilder out = new StringBuilder("==== " + title + " ====\n");
        collect(root, out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so children of a
        // gone or invisible layout never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Empty text falls back to the hint. Edit fields print inside square brackets, so an
            // empty phone field with a hint prints as its hint in brackets.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                out.append(view instanceof EditText ? "  [" + text + "]\n" : "  " + text + "\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
