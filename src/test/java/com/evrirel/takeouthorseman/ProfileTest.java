/*
 * Drives the rider profile screens under Robolectric and checks each change twice: on screen, and
 * in the rider record that server.riderView returns. Most tests start from openProfile, which
 * signs a rider in and waits until the profile shows that rider's name. Changes made on child
 * screens are checked again after the profile is left and shown a second time, which is when the
 * profile reloads. Robolectric only records the activities a tap starts, so the tests answer those
 * recorded intents themselves or open them directly.
 */
package com.evrirel.takeouthorseman;

import static com.evrirel.takeouthorseman.HomeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.OpenAuthTask;
import com.evrirel.takeouthorseman.ui.BindingActivity;
import com.evrirel.takeouthorseman.ui.EditPhoneActivity;
import com.evrirel.takeouthorseman.ui.ModificationActivity;
import com.evrirel.takeouthorseman.ui.UserInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The profile, changing the phone number, and binding Alipay or WeChat. */
public class ProfileTest extends AppTest {
    private static final String PHONE = "13800000001";

    /**
     * Passes the activity's decor view to HomeTabTest.text, so the id lookup covers the whole
     * window and not only the content layout.
     */
    private static String text(Activity activity, int id) {
        return HomeTabTest.text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Returns only once the name field shows the signed-in name, so later assertions on the other
     * fields see a finished load and not the empty layout.
     */
    private UserInfoActivity openProfile() throws Exception {
        signIn(PHONE, "张三");
        UserInfoActivity info = open(UserInfoActivity.class);
        waitFor("the profile", () -> text(info, R.id.name_text).equals("张三"));
        return info;
    }

    @Test
    public void profileShowsRiderAndSavesAvatarNameAndSex() throws Exception {
        UserInfoActivity info = openProfile();
        assertEquals(PHONE, text(info, R.id.phone_text));
        assertEquals("男", text(info, R.id.sex_text));
        assertEquals("未绑定", text(info, R.id.wechat_text));
        assertEquals("未绑定", text(info, R.id.alipay_text));

        // The picked image is a seven-byte temp file, so the later check that the stored avatar
        // downloads as exactly 7 bytes shows the upload kept the file whole.
        File picked = File.createTempFile("avatar", ".png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        tap(info.findViewById(R.id.head_box));
        // Tapping the avatar must start a GET_CONTENT request for a result. Feeding back the temp
        // file's URI as that result is what starts the upload.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the saved avatar", () -> server.riderView(PHONE).has("img"));
        // Downloads the URL stored under img and compares its length with the picked file's 7
        // bytes.
        try (InputStream in = new URL(server.riderView(PHONE).get("img").getAsString()).openStream()) {
            assertEquals(7, in.readAllBytes().length);
        }

        tap(info.findViewById(R.id.sex_box));
        // Choosing the female option must do two things: save sex 2 on the server and change the
        // label. The wait needs both before it goes on.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.woman_text));
        waitFor("the saved sex", () -> server.riderView(PHONE).get("sex").getAsInt() == 2
                && text(info, R.id.sex_text).equals("女"));

        tap(info.findViewById(R.id.name_box));
        // The name editor must open prefilled with the current name. After saving it must finish
        // itself, and only then is the server checked for the new name.
        ModificationActivity edit = follow(info, ModificationActivity.class);
        assertEquals("张三", ((EditText) edit.findViewById(R.id.content_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.content_edit)).setText("王五");
        tap(edit.findViewById(R.id.save_btn));
        waitFor("the saved name", edit::isFinishing);
        assertEquals("王五", server.riderView(PHONE).get("name").getAsString());
        // The profile does not change its label by itself. The new name appears only after the
        // profile is left and returned to.
        leaveAndReturn(info);
        waitFor("the reloaded name", () -> text(info, R.id.name_text).equals("王五"));
    }

    @Test
    public void refundAppliesOnceAfterConfirmation() throws Exception {
        UserInfoActivity info = openProfile();
        // Confirming in the dialog sends the refund request, which the server records as refund
        // "123". After a reload, a second tap must only show the under-review toast, which proves
        // the request goes out once.
        tap(info.findViewById(R.id.zhuxiao_box));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn));
        waitFor("the application", () -> "提交成功，请耐心等待后台审核！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("123", server.riderView(PHONE).get("refund").getAsString());

        leaveAndReturn(info);
        settle();
        tap(info.findViewById(R.id.zhuxiao_box));
        assertEquals("退款申请审核中，请耐心等待", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayBindsWithTheAuthCodeAndProfileReloads() throws Exception {
        UserInfoActivity info = openProfile();
        // The Alipay row must start BindingActivity with type 2 and isBind false. The test opens
        // that recorded intent itself.
        tap(info.findViewById(R.id.alipay_box));
        Intent row = shadowOf(info).getNextStartedActivity();
        assertEquals(2, row.getIntExtra("type", 0));
        assertFalse(row.getBooleanExtra("isBind", true));
        BindingActivity binding = open(row);
        assertEquals("暂未绑定支付宝", text(binding, R.id.unbind_text));

        // With no auth code set, OpenAuthTask answers with a cancel, so the screen must stay open
        // and nothing reaches the server.
        tap(binding.findViewById(R.id.bind_btn));
        settle();
        assertFalse("no authorization, nothing sent", binding.isFinishing());
        assertFalse(server.riderView(PHONE).has("zfbUserId"));

        // Once a code is set, the authorization succeeds. The screen must then send the binding,
        // finish, toast success, and the profile must come back showing bound.
        OpenAuthTask.setAuthCode("auth-code-1");
        tap(binding.findViewById(R.id.bind_btn));
        waitFor("the binding", binding::isFinishing);
        assertEquals("绑定成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.riderView(PHONE).has("zfbUserId"));
        waitFor("the profile reload", () -> text(info, R.id.alipay_text).equals("已绑定"));
    }

    @Test
    public void wechatSendsItsRequestAndCloses() throws Exception {
        signIn(PHONE, "张三");
        // Type 1 selects WeChat. The bind tap must finish the screen within the tap itself, with
        // no wait in between.
        BindingActivity binding = open(new Intent(app, BindingActivity.class).putExtra("type", 1));
        assertEquals("绑定微信", text(binding, R.id.title_text));
        tap(binding.findViewById(R.id.bind_btn));
        assertTrue(binding.isFinishing());
    }

    @Test
    public void phoneChangeChecksTheNumberThenNeedsTheCode() throws Exception {
        // The other number is signed in first so that it exists on the server for the
        // already-registered check. PHONE signs in last and is the rider whose number is changed.
        signIn("13900000002", "李四");
        signIn(PHONE, "张三");
        EditPhoneActivity edit = open(new Intent(app, EditPhoneActivity.class).putExtra("phone", PHONE));
        EditText number = edit.findViewById(R.id.new_phone_text);
        View send = edit.findViewById(R.id.send_msg);
        // The same-number and bad-format refusals are asserted right after the tap, so these
        // checks run on the device. The registered-number refusal comes from the server, so the
        // test waits for it.
        number.setText(PHONE);
        tap(send);
        assertEquals("新手机号与原手机号一样，请更换新手机号", ShadowToast.getTextOfLatestToast());
        number.setText("1390000");
        tap(send);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        number.setText("13900000002");
        tap(send);
        waitFor("the refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        String newPhone = "13600000003";
        number.setText(newPhone);
        tap(send);
        // A send label ending in s marks the running countdown, meaning the code was issued. The
        // code is then read from the server's record for the new number.
        waitFor("the code", () -> text(edit, R.id.send_msg).endsWith("s"));
        ((EditText) edit.findViewById(R.id.code_text)).setText(server.lastSmsCode(newPhone));
        tap(edit.findViewById(R.id.update_btn));
        waitFor("the success box", () -> edit.findViewById(R.id.success_box).getVisibility() == View.VISIBLE);
        assertEquals(newPhone, text(edit, R.id.now_phone_text));
        assertEquals(newPhone, server.riderView(newPhone).get("telephone").getAsString());
    }
}
