/*
 * Covers MainActivity's frame in three parts. The first is the four tab fragments, with their
 * hidden state and label colours, including after the activity is recreated. The second is the
 * back key, which first shows a hint and, on a second press, goes home and exits the process. The
 * last is the update check: it offers nothing at the same version, and at a newer one it downloads
 * the package, asks for the right to install unknown apps and then starts the installer.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrirel.takeouthorseman.fragment.DeviceFragment;
import com.evrirel.takeouthorseman.fragment.HomeFragment;
import com.evrirel.takeouthorseman.fragment.OrderListFragment;
import com.evrirel.takeouthorseman.fragment.PersonFragment;
import com.evrirel.takeouthorseman.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.List;

/** The main screen's tabs, back to leave, and the app update. */
public class MainScreenTest extends AppTest {

    private static int color(Activity activity, int textId) {
        // Returns the colour a tab label currently draws with; the tab bar uses this colour to
        // mark the selected tab.
        return ((TextView) activity.findViewById(textId)).getCurrentTextColor();
    }

    @Test
    public void tabsShowTheirFragmentAndSurviveRecreation() throws Exception {
        signIn("13800000001", "张三");
        MainActivity main = open(MainActivity.class);
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The four fragments are all present up front, in tab order, and the loop below relies on
        // that order.
        assertEquals(4, fragments.size());
        assertTrue(fragments.get(0) instanceof HomeFragment);
        assertTrue(fragments.get(1) instanceof DeviceFragment);
        assertTrue(fragments.get(2) instanceof OrderListFragment);
        assertTrue(fragments.get(3) instanceof PersonFragment);
        int blue = main.getColor(R.color.color_blue2);
        int gray = main.getColor(R.color.color_text4);

        // Each pair is a tab's clickable box and its label, in the same order as the fragments.
        int[][] tabs = {{R.id.id_tab_kecheng, R.id.course_text}, {R.id.id_tab_lunwen, R.id.paper_text},
                {R.id.id_tab_shichang, R.id.shichang_text}, {R.id.id_tab_my, R.id.personal_text}};
        for (int shown = 0; shown < 4; shown++) {
            tap(main.findViewById(tabs[shown][0]));
            for (int i = 0; i < 4; i++) {
                // Only the tapped tab's fragment is visible and only its label is blue. For
                // example, after tapping index 2, fragments 0, 1 and 3 are hidden and their labels
                // are gray.
                assertEquals("tab " + shown + " shows fragment " + i, i != shown, fragments.get(i).isHidden());
                assertEquals(i == shown ? blue : gray, color(main, tabs[i][1]));
            }
        }

        // The restored fragments must still number four, with none added twice. Tapping a tab must
        // show the existing instance rather than a new one.
        MainActivity again = recreate(main);
        List<Fragment> restored = again.getSupportFragmentManager().getFragments();
        assertEquals(4, restored.size());
        tap(again.findViewById(R.id.id_tab_lunwen));
        assertFalse(restored.get(1).isHidden());
        assertTrue(restored.get(0).isHidden());
        assertSame(restored.get(1), again.getSupportFragmentManager().getFragments().get(1));
    }

    @Test
    public void backOnceHintsAndTwiceLeaves() throws Exception {
        signIn("13800000001", "张三");
        MainActivity main = open(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed: it only shows the hint and starts nothing.
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        SecurityManager before = System.getSecurityManager();
        // This manager permits everything except exit, so restoring the old manager in finally
        // still works. System.exit becomes a SecurityException that carries its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(back);
            // Reached only if the second back press returns without calling System.exit.
            throw new AssertionError("the second back did not leave");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Before exiting, the activity started the home screen.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        signIn("13800000001", "张三");
        open(MainActivity.class);
        settle();
        // With the server reporting the app's own version, no dialog appears even after settling.
        assertNull("same version: no update offered", ShadowDialog.getLatestDialog());

        server.setVersionCode(2);
        MainActivity main = open(MainActivity.class);
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.title_text)).getText().toString());
        tap(update.findViewById(R.id.sure_btn));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.download_progress));
        // The permission request starts only after the download completes. By then the progress
        // dialog is closed and showing 100%, and the cache holds all 65536 bytes of update.apk.
        waitFor("the install permission request", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertFalse("download finished", progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.text_progress)).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) progress.findViewById(R.id.download_progress)).getProgress());
        File apk = new File(main.getCacheDir(), "update.apk");
        assertEquals(65536, apk.length());

        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // Granting the right in the package manager and then returning RESULT_OK makes the
        // activity start the installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through a content URI with the APK MIME type.
        assertEquals("content", install.getData().getScheme());
    }
}
