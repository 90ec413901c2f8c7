/*
 * Tests the orders tab of MainActivity. Its pager holds three order lists filtered by a status
 * type, with a row of tabs tagged 0 to 2 whose opacity follows the pager. The tests also cover
 * pull to refresh and rows that open OrderDetailActivity. List requests are counted from captured
 * standard output, to check that showing the tab again triggers as many loads after recreation as
 * before. A last test checks that a row view reused after a refresh shows the unlocker of a newly
 * completed order.
 */
package com.evrirel.takeouthorseman;

import static com.evrirel.takeouthorseman.HomeTabTest.MAC1;
import static com.evrirel.takeouthorseman.HomeTabTest.MAC2;
import static com.evrirel.takeouthorseman.HomeTabTest.PHONE;
import static com.evrirel.takeouthorseman.HomeTabTest.row;
import static com.evrirel.takeouthorseman.HomeTabTest.text;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.ui.OrderDetailActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The orders tab's three pages, its tabs, pull to refresh and the order detail. */
public class OrdersTabTest extends AppTest {

    /**
     * Finds a pager page's list by its fragment's type argument, where index 0, 1 and 2 map to
     * types 0, 2 and 3. Pages without a created view are passed over. If no page matches, the
     * error reports the pager's current item.
     */
    private static ListView page(Fragment orders, int index) {
        ViewPager pager = orders.getView().findViewById(R.id.view_pager);
        for (Fragment page : orders.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("type") == new int[]{0, 2, 3}[index] && page.getView() != null) {
                return page.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("page " + index + " not shown; pager at " + pager.getCurrentItem());
    }

    private static float alpha(ViewGroup tabs, int index) {
        // Tabs are tagged with a boxed int, so the Integer equal to index matches. The selected
        // tab is at full opacity and the others at 0.5.
        return tabs.findViewWithTag(index).getAlpha();
    }

    private static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        // A drag at x 100 from y 10 through 300 to 600 within 200 ms, which the tests expect to
        // start the list's refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void pagesFilterByStatusTabsFollowSwipesAndRowsOpenTheOrder() throws Exception {
        String token = riderWithBags(PHONE, 2, MAC1, MAC2);
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC1, token);
        post("/servers/appOrder/orderAdd", "electricity=65&facilityId=" + MAC2, token);
        // Ending the MAC1 order completes it. The reply's data field is that order's id, which the
        // detail page must show later.
        String done = post("/servers/appOrder/orderCancel", "unlockLongitude=1&unlockLatitude=2&electricity=60&facilityId=" + MAC1, token)
                .get("data").getAsString();
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_shichang));
        Fragment orders = main.getSupportFragmentManager().getFragments().get(2);
        ViewPager pager = orders.getView().findViewById(R.id.view_pager);
        ViewGroup tabs = orders.getView().findViewById(R.id.grid_view);

        waitFor("all orders", () -> page(orders, 0).getAdapter().getCount() == 2);
        waitFor("orders in delivery", () -> page(orders, 1).getAdapter().getCount() == 1);
        assertEquals("配送中", text(row(page(orders, 1), 0), R.id.order_state_text));
        assertEquals(1f, alpha(tabs, 0), 0);

        // Tapping tab 2 moves the pager and dims tab 0. Below, a page change made on the pager
        // itself must move the highlight too.
        tap(tabs.findViewWithTag(2));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1f, alpha(tabs, 2), 0);
        assertEquals(0.5f, alpha(tabs, 0), 0);
        waitFor("finished orders", () -> page(orders, 2).getAdapter().getCount() == 1);
        View finished = row(page(orders, 2), 0);
        assertEquals("已完成", text(finished, R.id.order_state_text));
        assertEquals("解封人：骑手：张三", text(finished, R.id.open_people_text));

        pager.setCurrentItem(1, false);
        idle();
        assertEquals(1f, alpha(tabs, 1), 0);
        assertEquals(0.5f, alpha(tabs, 2), 0);

        post("/servers/appOrder/orderAdd", "electricity=60&facilityId=" + MAC1, token);
        pullDown(page(orders, 1));
        // The new MAC1 order appears only after the pull-down reloads page 1, which raises it from
        // one row to two.
        waitFor("the refreshed page", () -> page(orders, 1).getAdapter().getCount() == 2);

        tap(finished);
        OrderDetailActivity detail = follow(main, OrderDetailActivity.class);
        View shown = detail.findViewById(R.id.order_box);
        // The detail fills order_box only after loading, so the wait checks that the field exists
        // before reading it.
        waitFor("the order", () -> shown.findViewById(R.id.order_number_text) != null
                && text(shown, R.id.order_number_text).equals("订单编号：" + done));
        assertEquals("已完成", text(shown, R.id.order_state_text));
        assertEquals("解封人：骑手：张三", text(shown, R.id.open_people_text));
    }

    /** How many times the pages ask the server for orders when the rider comes back to the tab. */
    private static int reloadsOnShowingTheTabAgain(MainActivity main) {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flush sends each logged request to the buffer, and finally restores the real stream
        // even if a tap throws.
        System.setOut(new PrintStream(log, true));
        try {
            tap(main.findViewById(R.id.id_tab_kecheng));
            tap(main.findViewById(R.id.id_tab_shichang));
            settle();
            settle();
        } finally {
            System.setOut(console);
        }
        // The limit of -1 keeps a trailing empty piece, so the piece count minus one counts every
        // match. A log ending in the path splits into two pieces, giving 1, where the default
        // split would give 0.
        return log.toString().split("appOrder/orderList", -1).length - 1;
    }

    @Test
    public void eachPageReloadsOnceWhenTheTabIsShownAgain() throws Exception {
        signIn(PHONE, "张三");
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_shichang));
        settle();
        int before = reloadsOnShowingTheTabAgain(main);
        MainActivity again = recreate(main);
        settle();
        // The test compares the counts before and after recreation rather than requiring one
        // request per page, so the recreated activity must not add any loads.
        assertEquals(before, reloadsOnShowingTheTabAgain(again));
    }

    @Test
    public void aCompletedOrderInARowThatShowedADeliveryShowsItsUnlocker() throws Exception {
        String token = riderWithBags(PHONE, 2, MAC1, MAC2);
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC1, token);
        post("/servers/appOrder/orderAdd", "electricity=65&facilityId=" + MAC2, token);
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_shichang));
        Fragment orders = main.getSupportFragmentManager().getFragments().get(2);
        // Counts laid-out children rather than adapter items, so the rows checked are the views
        // the list shows and later rebinds.
        waitFor("two rows in delivery", () -> page(orders, 0).getChildCount() == 2);
        ListView all = page(orders, 0);
        View first = all.getChildAt(0), second = all.getChildAt(1);
        assertEquals("配送中", text(first, R.id.order_state_text));
        assertEquals("配送中", text(second, R.id.order_state_text));

        post("/servers/appOrder/orderCancel", "unlockLongitude=1&unlockLatitude=2&electricity=60&facilityId=" + MAC1, token);
        pullDown(all);
        waitFor("the finished order", () -> text(first, R.id.order_state_text).equals("已完成")
                || text(second, R.id.order_state_text).equals("已完成"));
        // Either reused row may hold the completed order after the refresh, and that row must show
        // the unlocker box and its line.
        View finished = text(first, R.id.order_state_text).equals("已完成") ? first : second;
        assertEquals(View.VISIBLE, finished.findViewById(R.id.open_people_box).getVisibility());
        assertEquals(View.VISIBLE, finished.findViewById(R.id.line3_2).getVisibility());
        assertEquals("解封人：骑手：张三", text(finished, R.id.open_people_text));
    }
}
