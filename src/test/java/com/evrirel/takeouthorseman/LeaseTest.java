/*
 * Walks through leasing bags. It checks the count stepper's limits and empty input, and shows that
 * the deposit page moves on only once payment succeeds. It then follows the success page's links
 * and checks the lease records list and detail built from the server's data. PayTask.setPaid
 * switches the payment outcome, and the server's record of the rider's leases is checked after
 * each payment attempt.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.evrirel.takeoutbusiness.ui.LeasedDevicePaySuccessActivity;
import com.evrirel.takeouthorseman.ui.LeasedDeviceActivity;
import com.evrirel.takeouthorseman.ui.LeasedDevicePayActivity;
import com.evrirel.takeouthorseman.ui.LeasedDeviceRecordActivity;
import com.evrirel.takeouthorseman.ui.LeasedDeviceRecordDetailActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Leasing bags, paying the deposit, and the lease records. */
public class LeaseTest extends AppTest {
    private static final String PHONE = "13800000001";

    private static String text(Activity activity, int id) {
        // Searches the whole activity window by way of its decor view.
        return HomeTabTest.text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void leaseKeepsWithinLimitsAndPaysOnlyWhenPaid() throws Exception {
        signIn(PHONE, "张三");
        LeasedDeviceActivity lease = open(LeasedDeviceActivity.class);
        // Lets the screen finish loading before its controls are used.
        settle();
        EditText num = lease.findViewById(R.id.num_edit);
        // The count starts at its lowest value, so the first minus tap is refused with a toast.
        tap(lease.findViewById(R.id.jian_img));
        assertEquals("不能再减少了哟！", ShadowToast.getTextOfLatestToast());
        // Four plus taps take the count from 1 to 5, the largest allowed. The fifth plus tap below
        // is refused and leaves the count at 5.
        for (int i = 0; i < 4; i++) {
            tap(lease.findViewById(R.id.jia_img));
        }
        assertEquals("5", num.getText().toString());
        tap(lease.findViewById(R.id.jia_img));
        assertEquals("不能超过最大持有设备数量！", ShadowToast.getTextOfLatestToast());
        assertEquals("5", num.getText().toString());
        for (int i = 0; i < 3; i++) {
            tap(lease.findViewById(R.id.jian_img));
        }
        // Three minus taps leave 2, then the field is emptied to check that an empty count is
        // refused.
        num.setText("");
        tap(lease.findViewById(R.id.next_btn));
        assertEquals("请选择租赁设备的个数", ShadowToast.getTextOfLatestToast());
        num.setText("2");
        tap(lease.findViewById(R.id.next_btn));

        LeasedDevicePayActivity pay = follow(lease, LeasedDevicePayActivity.class);
        assertEquals("2", text(pay, R.id.device_num_text));
        // 198.0 for two bags is 99.0 each, the same rate as the 297.0 for three that the records
        // test posts.
        assertEquals("198.0", text(pay, R.id.device_money_text));
        tap(pay.findViewById(R.id.sure_btn));
        // While payment is not marked as paid, the page stays put. The server nonetheless already
        // holds one lease, with order status 2.
        waitFor("the unpaid answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());
        JsonArray leases = server.riderView(PHONE).getAsJsonArray("leases");
        assertEquals(1, leases.size());
        assertEquals("2", leases.get(0).getAsJsonObject().get("orderStatus").getAsString());

        PayTask.setPaid(true);
        tap(pay.findViewById(R.id.sure_btn));
        waitFor("the success page", () -> shadowOf(pay).peekNextStartedActivity() != null);
        // The paid attempt adds a second lease record rather than reusing the unpaid one.
        assertEquals(2, server.riderView(PHONE).getAsJsonArray("leases").size());
        LeasedDevicePaySuccessActivity success = follow(pay, LeasedDevicePaySuccessActivity.class);
        assertEquals("设备押金支付成功", text(success, R.id.pay_text));
        assertEquals("金额：198.0元", text(success, R.id.pay_money_text));
        tap(success.findViewById(R.id.record_btn));
        assertEquals(LeasedDeviceRecordActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        // Leaving through the sure button must finish both the success page and the pay page, and
        // must start MainActivity.
        tap(success.findViewById(R.id.sure_btn));
        assertTrue(success.isFinishing());
        assertTrue(pay.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsListTheServersLeasesAndOpenTheirDetail() throws Exception {
        String token = signIn(PHONE, "张三");
        // The lease is created on the server directly, then marked paid so the detail shows it as
        // paid.
        post("/servers/appLeaseRecord/add", "deviceNmuber=3&cashPledge=297.0", token);
        server.markLeasesPaid(PHONE);
        LeasedDeviceRecordActivity records = open(LeasedDeviceRecordActivity.class);
        ListView list = records.findViewById(R.id.list_view);
        waitFor("the records", () -> list.getAdapter().getCount() == 1);
        View row = HomeTabTest.row(list, 0);
        assertEquals("设备押金:297.0元", HomeTabTest.text(row, R.id.money_text));
        assertEquals("3", HomeTabTest.text(row, R.id.num_text));

        tap(row);
        LeasedDeviceRecordDetailActivity detail = follow(records, LeasedDeviceRecordDetailActivity.class);
        // The detail loads after it opens, so the test waits for the deposit before reading the
        // other fields. The order number shown must equal the server's lease id.
        waitFor("the detail", () -> text(detail, R.id.yajing_text).equals("297.0"));
        assertEquals("3", text(detail, R.id.num_text));
        assertEquals("已支付", text(detail, R.id.state_text));
        assertEquals("支付宝", text(detail, R.id.pay_type_text));
        assertEquals(server.riderView(PHONE).getAsJsonArray("leases").get(0).getAsJsonObject().get("id").getAsString(),
                text(detail, R.id.order_number_text));
    }

    @Test
    public void noRecordsShowTheEmptyBox() throws Exception {
        signIn(PHONE, "张三");
        // With no lease records, the list is hidden and the empty box is shown.
        LeasedDeviceRecordActivity records = open(new Intent(app, LeasedDeviceRecordActivity.class));
        waitFor("the empty box", () -> records.findViewById(R.id.empty_box).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, records.findViewById(R.id.list_view).getVisibility());
    }
}
