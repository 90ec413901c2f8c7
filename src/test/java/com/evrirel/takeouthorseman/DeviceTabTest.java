/*
 * Drives the devices tab of MainActivity against the stub backend, reading every value from that
 * tab's own fragment view. One test orders a bag, scans a second bag's code and confirms its
 * activation, then checks the totals before and after and the stored electricity. Another starts
 * with no bags and follows the empty allowance to the lease screen. The last opens the tab with
 * the server stopped, then restarts the server and refreshes.
 */
package com.evrirel.takeouthorseman;

import static com.evrirel.takeouthorseman.HomeTabTest.MAC1;
import static com.evrirel.takeouthorseman.HomeTabTest.PHONE;
import static com.evrirel.takeouthorseman.HomeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The devices tab's counts, activation and refresh. */
public class DeviceTabTest extends AppTest {

    /**
     * Opens MainActivity and switches to the devices tab; callers still have to wait for the tab's
     * data before reading it.
     */
    private MainActivity openDevices() {
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_lunwen));
        return main;
    }

    /** The devices tab's own view: home holds views with the same ids. */
    private static View tab(MainActivity main) {
        // Index 1 is the devices fragment, the second of the four the main screen adds. Searching
        // the activity instead would return the home tab's view for an id both tabs share.
        return main.getSupportFragmentManager().getFragments().get(1).getView();
    }

    @Test
    public void showsTotalsAndActivatesAScannedBag() throws Exception {
        String token = riderWithBags(PHONE, 2, MAC1);
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC1, token);
        enableBluetoothAndLocation(31.23, 121.47);
        MainActivity main = openDevices();
        View tab = tab(main);
        // With one bag registered, one activation is expected to remain. The other counts are read
        // only once this text has arrived.
        waitFor("the totals", () -> text(tab, R.id.activate_text).equals("剩余可激活设备数量：1"));
        assertEquals("1", text(tab, R.id.total_num_text));
        assertEquals("0", text(tab, R.id.free_text));
        assertEquals("1", text(tab, R.id.in_use_text));

        tap(tab.findViewById(R.id.jihuo_box));
        // The scanned code carries serial A1002, and the question below names that bag by the
        // address HomeTabTest.MAC2.
        ScanTest.scanned(main, ScanTest.captureStarted(main), "http://iot.devicehost.example/bag?sn=A1002");
        waitFor("the activation question", () -> ShadowDialog.getLatestDialog() != null);
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("是否激活设备 C4:7F:0E:00:10:02？", text(question.getWindow().getDecorView(), R.id.content_text));
        tap(question.findViewById(R.id.sure_btn));
        waitFor("the activation", () -> "激活成功！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the new totals", () -> text(tab, R.id.total_num_text).equals("2"));
        assertEquals("1", text(tab, R.id.free_text));
        assertEquals("剩余可激活设备数量：0", text(tab, R.id.activate_text));
        // The newly activated bag is the second entry in the server's view of the rider, stored
        // with an electricity of 65.
        assertEquals("65", server.riderView(PHONE).getAsJsonArray("bags").get(1).getAsJsonObject().get("electricity").getAsString());
    }

    @Test
    public void noActivationsLeftLeadsToLeasing() throws Exception {
        signIn(PHONE, "张三");
        MainActivity main = openDevices();
        View tab = tab(main);
        // A signed-in rider with no bags; this text marks the loaded, empty state.
        waitFor("the totals", () -> text(tab, R.id.sub_text).equals("暂无设备"));
        tap(tab.findViewById(R.id.jihuo_box));
        // There is no wait here, so the dialog must already be showing when the tap returns.
        Dialog noneLeft = ShadowDialog.getLatestDialog();
        assertEquals("剩余可激活设备数量不足", text(noneLeft.getWindow().getDecorView(), R.id.title_text));
        tap(noneLeft.findViewById(R.id.sure_btn));
        assertEquals(LeasedDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshAfterANetworkError() throws Exception {
        // Stopping the backend before the screen opens makes the first load fail and show the
        // refresh state.
        BackendServer.stop();
        MainActivity main = openDevices();
        View tab = tab(main);
        waitFor("the refresh button", () -> tab.findViewById(R.id.apply_device_btn).getVisibility() == View.VISIBLE);
        assertEquals("网络不稳定，请刷新", text(tab, R.id.sub_text));

        // start returns a new server, which replaces the field so later calls reach it. The rider
        // and one bag are set up on it before the refresh.
        server = BackendServer.start();
        server.reset();
        riderWithBags(PHONE, 1, MAC1);
        tap(tab.findViewById(R.id.apply_device_btn));
        waitFor("the bag list", () -> tab.findViewById(R.id.empty_box).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.list_view).getVisibility());
        assertEquals("1", text(tab, R.id.total_num_text));
    }
}
