/*
 * Tests where SplashActivity leads. On first run it shows the agreement dialog; accepting clears
 * the first-run flag, finishes the splash, and starts LoginActivity on Wi-Fi or
 * OneKeyLoginActivity off it. With the flag already cleared and a user id stored, it skips the
 * dialog and starts MainActivity. Refusing finishes the splash, starts nothing, and keeps the flag
 * set.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.ui.LoginActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.ui.OneKeyLoginActivity;
import com.evrirel.takeouthorseman.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The first-run agreement, then the route by stored login and network. */
public class StartTest extends AppTest {

    /**
     * Asserts the dialog, the finish and the cleared flag, then returns the started intent so
     * callers only check its target.
     */
    private Intent acceptAgreement() {
        SplashActivity splash = open(SplashActivity.class);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue("agreement shown on first run", agreement.isShowing());
        tap(agreement.findViewById(R.id.sure_btn));
        assertTrue(splash.isFinishing());
        assertFalse(SharedPreferencesDB.getInstance(app).isFirst());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOnWifiAcceptsAgreementAndOpensSmsLogin() {
        setWifi(true);
        assertEquals(LoginActivity.class.getName(), acceptAgreement().getComponent().getClassName());
    }

    @Test
    public void offWifiOpensOneTapLogin() {
        setWifi(false);
        assertEquals(OneKeyLoginActivity.class.getName(), acceptAgreement().getComponent().getClassName());
    }

    @Test
    public void laterRunWithStoredUserSkipsAgreementToMain() {
        // Both the cleared first-run flag and a stored user id are set before opening. The id's
        // value itself is never checked.
        SharedPreferencesDB.getInstance(app).setFirst(false);
        SharedPreferencesDB.getInstance(app).setUserId("7");
        SplashActivity splash = open(SplashActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusingAgreementLeavesTheApp() {
        SplashActivity splash = open(SplashActivity.class);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(SharedPreferencesDB.getInstance(app).isFirst());
    }
}
