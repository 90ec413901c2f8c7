/*
 * Checks the home tab of MainActivity against the stub backend and simulated bag locks. It also
 * holds the phone, the bag addresses and two view helpers that the other tab tests import. The
 * main test orders MAC1, then checks the counts and both bag rows, the find button lighting MAC1,
 * an unseal by scanning MAC1's code, and a refusal for the bag with no order. The second test
 * shows the retry state with the server down.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrirel.takeouthorseman.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.device.BagLock;

/** The home tab's counts, bag list, scan box and find button. */
public class HomeTabTest extends AppTest {
    static final String PHONE = "13800000001";
    static final String MAC1 = "C4:7F:0E:00:10:01";
    static final String MAC2 = "C4:7F:0E:00:10:02";

    static String text(View root, int id) {
        // Assumes the id names a TextView; any other view fails with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row a person sees at that position of the list. */
    static View row(ListView list, int position) {
        // Passing no view to reuse makes the adapter build a fresh row, detached from the list,
        // that shows the data as it stands at the time of the call.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsCountsAndBagsAndUnsealsFromTheScanBox() throws Exception {
        String token = riderWithBags(PHONE, 2, MAC1, MAC2);
        // The order on MAC1 makes it the one bag in use and the one order counted today and this
        // month.
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC1, token);
        enableBluetoothAndLocation(31.23, 121.47);
        MainActivity main = startApp();
        View home = main.getSupportFragmentManager().getFragments().get(0).getView();
        waitFor("the counts", () -> text(home, R.id.total_num_text).equals("1"));
        assertEquals("1", text(home, R.id.today_num_text));
        assertEquals("1", text(home, R.id.month_num_text));
        ListView list = home.findViewById(R.id.list_view);
        waitFor("the bags", () -> list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals("编号：A1001", text(first, R.id.number_text));
        assertEquals("使用中", text(first, R.id.status_text));
        assertEquals("空闲中", text(row(list, 1), R.id.status_text));

        tap(first.findViewById(R.id.find_btn));
        // Tapping the row's find button is expected to light the bag at MAC1 exactly once.
        waitFor("the bag to light up", () -> BagLock.find(MAC1).getLightCount() == 1);

        tap(home.findViewById(R.id.top_box));
        ScanTest.scanned(main, ScanTest.captureStarted(main), "http://iot.devicehost.example/bag?sn=A1001");
        waitFor("the unseal", () -> "解封成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BagLock.find(MAC1).isLocked());

        tap(home.findViewById(R.id.top_box));
        // A1002 has no open order, so the unseal is refused and its lock stays shut.
        ScanTest.scanned(main, ScanTest.captureStarted(main), "http://iot.devicehost.example/bag?sn=A1002");
        waitFor("the refusal", () -> "订单不存在！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BagLock.find(MAC2).isLocked());
    }

    @Test
    public void serverDownShowsTheRetryState() throws Exception {
        signIn(PHONE, "张三");
        // Signing in before the stop gives the screen a login, so only the data requests fail.
        BackendServer.stop();
        View home = open(MainActivity.class).getSupportFragmentManager().getFragments().get(0).getView();
        waitFor("the retry state", () -> text(home, R.id.sub_text).equals("网络不稳定，请刷新"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_box).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.list_view).getVisibility());
    }
}
