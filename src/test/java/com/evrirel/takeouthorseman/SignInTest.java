/*
 * Tests the login screens. SMS login asks the server for a code, reads it back with
 * server.lastSmsCode and types it in. Outcomes are checked in SharedPreferencesDB, in
 * server.riderView, and in which activity is started next: new riders go on to
 * PerfectInfoActivity, known riders to MainActivity. The checks on the number, on empty fields and
 * on the agreement box happen on the device. Their toasts are asserted right after the tap, and
 * nothing is sent.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.ui.OneKeyLoginActivity;
import com.evrirel.takeouthorseman.ui.PerfectInfoActivity;
import com.evrirel.takeouthorseman.ui.WebviewActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** SMS login, one-tap login and completing the profile, against the backend. */
public class SignInTest extends AppTest {
    private static final String PHONE = "13712345678";

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Types the number, taps send, and waits for the send label to become a countdown ending in s,
     * the sign here that a code was issued.
     */
    private void requestCode(LoginActivity login, String phone) {
        type(login, R.id.phone_edit, phone);
        tap(login.findViewById(R.id.send_msg));
        TextView send = login.findViewById(R.id.send_msg);
        waitFor("the countdown", () -> send.getText().toString().endsWith("s"));
    }

    /**
     * Ticks the agreement box through select_img before logging in. The second login in
     * knownRiderGoesToMainAndWrongCodeShowsServerMessage taps login without this step and relies
     * on the box still being ticked.
     */
    private void loginWith(LoginActivity login, String code) {
        type(login, R.id.pwd_edit, code);
        tap(login.findViewById(R.id.select_img));
        tap(login.findViewById(R.id.login_btn));
    }

    @Test
    public void newRiderLogsInWithSmsCodeAndCompletesProfile() {
        LoginActivity login = open(LoginActivity.class);
        requestCode(login, PHONE);
        TextView send = login.findViewById(R.id.send_msg);
        // The pattern accepts 59s as well as 60s, so the check holds whether or not one countdown
        // tick has passed.
        assertTrue(send.getText().toString().matches("(59|60)s"));
        assertFalse(send.isClickable());
        loginWith(login, server.lastSmsCode(PHONE));
        // Login answers asynchronously, so the stored phone, a user id equal to the server's id,
        // and a non-empty token are checked only after the next screen is started.
        waitFor("the profile screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        SharedPreferencesDB sp = SharedPreferencesDB.getInstance(app);
        assertEquals(PHONE, sp.getPhone());
        assertEquals(server.riderView(PHONE).get("id").getAsString(), sp.getUserId());
        assertFalse(sp.getToken().isEmpty());

        PerfectInfoActivity info = follow(login, PerfectInfoActivity.class);
        ((EditText) info.findViewById(R.id.name_edit)).setText("李四");
        // A name alone is refused as incomplete. After female is chosen and saved, the server
        // holds the name, sex 2 and status "2", and MainActivity is started.
        tap(info.findViewById(R.id.register_btn));
        assertEquals("填写信息不完整", ShadowToast.getTextOfLatestToast());
        tap(info.findViewById(R.id.sex_box));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.woman_text));
        assertEquals("女", ((TextView) info.findViewById(R.id.sex_edit)).getText().toString());
        tap(info.findViewById(R.id.register_btn));
        waitFor("the main screen", () -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        JsonObject rider = server.riderView(PHONE);
        assertEquals("李四", rider.get("name").getAsString());
        assertEquals(2, rider.get("sex").getAsInt());
        assertEquals("2", rider.get("status").getAsString());
    }

    @Test
    public void knownRiderGoesToMainAndWrongCodeShowsServerMessage() throws Exception {
        signIn(PHONE, "张三");
        LoginActivity login = open(LoginActivity.class);
        requestCode(login, PHONE);
        String code = server.lastSmsCode(PHONE);
        // Always types a code that differs from the issued one. If the issued code is 000000 it
        // sends 111111, otherwise 000000, so the server's refusal toast is certain.
        loginWith(login, code.equals("000000") ? "111111" : "000000");
        waitFor("the refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt must start nothing. The issued code is then typed and login tapped
        // again, this time reaching MainActivity.
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.pwd_edit, code);
        tap(login.findViewById(R.id.login_btn));
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksNumberFieldsAndAgreementBeforeSending() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.phone_edit, "12345");
        tap(login.findViewById(R.id.send_msg));
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // A five-digit number fails the format check, and the server holds no code for it.
        assertNull(server.lastSmsCode("12345"));

        tap(login.findViewById(R.id.login_btn));
        // With no code typed, login reports empty fields even though the number field holds text.
        assertEquals("手机号或验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_edit, PHONE);
        type(login, R.id.pwd_edit, "123456");
        tap(login.findViewById(R.id.login_btn));
        // A valid number and code still stop at the agreement check when the box is not ticked,
        // and no screen is started.
        assertEquals("请先勾选同意协议后，再登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        LoginActivity login = open(LoginActivity.class);
        tap(login.findViewById(R.id.text_userTp1));
        // The privacy link is followed into WebviewActivity to check its title and the page it
        // loaded. The user-agreement link is checked only through the title extra of its recorded
        // intent.
        WebviewActivity page = follow(login, WebviewActivity.class);
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        assertEquals("http://203.0.113.10:8989/privacyAgreement.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        tap(login.findViewById(R.id.text_userTp));
        assertEquals("用户协议", shadowOf(login).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void oneTapLoginUsesTheSimNumber() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM line carries a +86 prefix and a space. The stored phone must be the bare eleven
        // digits, and the server must now have a rider for them.
        shadowOf(tm).setLine1Number("+86 13655550000");
        OneKeyLoginActivity oneTap = open(OneKeyLoginActivity.class);
        tap(oneTap.findViewById(R.id.login_btn));
        waitFor("the next screen", () -> shadowOf(oneTap).peekNextStartedActivity() != null);
        assertEquals(PerfectInfoActivity.class.getName(), shadowOf(oneTap).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13655550000", SharedPreferencesDB.getInstance(app).getPhone());
        assertNotNull(server.riderView("13655550000"));
    }

    @Test
    public void oneTapLoginWithoutSimLineFallsBackToSms() {
        // With no SIM line set, one-tap login hands over to LoginActivity, finishes itself, and
        // stores no token.
        OneKeyLoginActivity oneTap = open(OneKeyLoginActivity.class);
        tap(oneTap.findViewById(R.id.login_btn));
        Intent next = shadowOf(oneTap).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(oneTap.isFinishing());
        assertTrue(SharedPreferencesDB.getInstance(app).getToken().isEmpty());
    }
}
