/*
 * Tests the me tab in three parts. First come the rider's name, phone and service number loaded
 * from the server, and the dial, web page and about screens its rows open. Next is the handling of
 * an unaccepted token, including a reply that arrives after the screen has closed. Last is logging
 * out, which empties the saved login, finishes every open screen and opens the one-key login.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.ui.AboutActivity;
import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.ui.OneKeyLoginActivity;
import com.evrirel.takeouthorseman.ui.WebviewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The me tab, and logging out from it. */
public class MeTabTest extends AppTest {

    private MainActivity openMeTab() {
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_my));
        return main;
    }

    /**
     * Searches the whole activity, so it reads the first view found with that id.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRiderFromServerAndOpensItsPages() throws Exception {
        signIn("13800000001", "张三");
        MainActivity main = openMeTab();
        waitFor("the rider", () -> text(main, R.id.name_txt).equals("张三"));
        assertEquals("13800000001", text(main, R.id.phone_txt));
        // The dial intent below must carry this same number as a tel: URI.
        waitFor("the service phone", () -> text(main, R.id.service_text).equals("400-800-1234"));

        tap(main.findViewById(R.id.service_box));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());

        tap(main.findViewById(R.id.zhengce_box));
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("隐私政策", privacy.getStringExtra("title"));
        tap(main.findViewById(R.id.xieyi_box));
        assertEquals("用户协议", shadowOf(main).getNextStartedActivity().getStringExtra("title"));

        tap(main.findViewById(R.id.about_box));
        AboutActivity about = follow(main, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.version_text)).getText().toString().startsWith("当前版本 v1"));
    }

    @Test
    public void expiredLoginOpensLoginScreen() {
        // An unaccepted token is stored before the screen opens.
        SharedPreferencesDB.getInstance(app).setToken("expired");
        MainActivity main = open(MainActivity.class);
        waitFor("the home tab's login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Discards the login screen the home tab opens, so the next wait sees only the one the me
        // tab starts.
        shadowOf(main).getNextStartedActivity();
        tap(main.findViewById(R.id.id_tab_my));
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerAfterTheScreenClosesIsDropped() {
        SharedPreferencesDB.getInstance(app).setToken("expired");
        MainActivity main = open(MainActivity.class);
        synchronized (server) { // the server answers once the screen is closed
            tap(main.findViewById(R.id.id_tab_my));
            close(main);
        }
        // No assertion follows; the test passes if delivering the reply to the closed screen
        // throws nothing.
        settle();
    }

    @Test
    public void logoutClearsLoginAndClosesEveryScreen() throws Exception {
        setWifi(false);
        signIn("13800000001", "张三");
        MainActivity main = openMeTab();
        // A second screen is open so the test can see that logout finishes more than the main one.
        AboutActivity about = open(AboutActivity.class);
        tap(main.findViewById(R.id.logout_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn));
        SharedPreferencesDB sp = SharedPreferencesDB.getInstance(app);
        // The saved token, user id and phone are all reset to empty strings.
        assertEquals("", sp.getToken());
        assertEquals("", sp.getUserId());
        assertEquals("", sp.getPhone());
        assertTrue(main.isFinishing());
        assertTrue(about.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Other intents started during logout are skipped until the first whose class name
        // contains Login, which must be the one-key login.
        while (next != null && !next.getComponent().getClassName().contains("Login")) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(OneKeyLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
