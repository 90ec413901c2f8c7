/*
 * Tests the scan flow started from the id_tab_qiye tab of MainActivity. The tap first checks
 * permissions, Bluetooth and location, then starts CustomCaptureActivity for a result, and the
 * test answers with scanned text as if the camera had read it. A valid bag code seals the bag's
 * order. The next scan of the same bag unlocks it through the BagLock and BleManager simulations.
 * Results are read back from server.riderView and from the lock's state.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.evrirel.takeouthorseman.ui.CustomCaptureActivity;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.BagLock;

/** Scanning a bag from the main screen's scan tab seals and unseals its order. */
public class ScanTest extends AppTest {
    static final String PHONE = "13800000001";
    static final String MAC = "C4:7F:0E:00:10:01";
    static final String QR = "http://iot.vendor.example/bag?sn=A1001";

    /**
     * Waits until the activity has recorded a start for a result, then takes that intent and
     * asserts it targets the capture screen, so a result can be fed back to it.
     */
    static Intent captureStarted(Activity from) {
        waitFor("the capture screen", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(CustomCaptureActivity.class.getName(), capture.getComponent().getClassName());
        return capture;
    }

    /**
     * Delivers the text under the SCAN_RESULT extra with RESULT_OK, as a successful capture would.
     */
    static void scanned(Activity from, Intent capture, String text) {
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private void scanFromTab(MainActivity main, String text) {
        tap(main.findViewById(R.id.id_tab_qiye));
        scanned(main, captureStarted(main), text);
    }

    private static void toastSays(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Takes entry 0 of the rider's orders. At every call in this class only one order exists, so
     * it is the order the scan acted on.
     */
    private JsonObject lastOrder() {
        return server.riderView(PHONE).getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    @Test
    public void scanSealsABagThenUnsealsItAndClosingRefreshes() throws Exception {
        // The first scan seals the bag. The order reaches status 2, the bag's electricity is
        // stored as "90", and the home count rises to 1.
        String token = riderWithBags(PHONE, 1, MAC);
        enableBluetoothAndLocation(31.23, 121.47);
        MainActivity main = open(MainActivity.class);
        TextView today = main.findViewById(R.id.today_num_text);

        scanFromTab(main, QR);
        toastSays("订单绑定成功！");
        assertEquals("2", lastOrder().get("status").getAsString());
        assertEquals("90", server.riderView(PHONE).getAsJsonArray("bags").get(0).getAsJsonObject().get("electricity").getAsString());
        waitFor("the home counts", () -> today.getText().toString().equals("1"));

        // Scanning the same code again unlocks the bag. The order goes to status 3, and the stored
        // unlock longitude and latitude equal the coordinates given to enableBluetoothAndLocation.
        scanFromTab(main, QR);
        toastSays("解封成功！");
        assertFalse(BagLock.find(MAC).isLocked());
        JsonObject done = lastOrder();
        assertEquals("3", done.get("status").getAsString());
        assertEquals("2", done.get("unlockPeople").getAsString());
        assertEquals(121.47, done.get("unlockLongitude").getAsDouble(), 1e-9);
        assertEquals(31.23, done.get("unlockLatitude").getAsDouble(), 1e-9);

        // A second order is added straight through the API, then the lock is closed by hand. The
        // main screen must react to the close by refreshing its count to 2.
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC, token);
        BagLock.find(MAC).close();
        waitFor("the refresh after closing", () -> today.getText().toString().equals("2"));
    }

    @Test
    public void aLockThatWillNotOpenEndsTheUnsealWithAMessage() throws Exception {
        String token = riderWithBags(PHONE, 1, MAC);
        post("/servers/appOrder/orderAdd", "electricity=90&facilityId=" + MAC, token);
        // The order is created through the API, so the bag starts sealed. Re-adding the lock with
        // battery 5 makes the unseal fail: the failure toast must appear, no dialog may still
        // show, the lock stays locked, and the order keeps status 2.
        BagLock.add(MAC, 5); // its battery ran down while it was out
        enableBluetoothAndLocation(31.23, 121.47);
        MainActivity main = open(MainActivity.class);
        scanFromTab(main, QR);
        toastSays("开锁失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(BagLock.find(MAC).isLocked());
        assertEquals("2", lastOrder().get("status").getAsString());
    }

    @Test
    public void wrongQrTextIsRefused() throws Exception {
        riderWithBags(PHONE, 1, MAC);
        enableBluetoothAndLocation(31.23, 121.47);
        MainActivity main = open(MainActivity.class);
        // A serial followed by an extra =2, and a bare serial with no URL, both get the
        // invalid-device toast at once. The final check that the order list is still empty shows
        // nothing was sent.
        scanFromTab(main, "http://iot.vendor.example/bag?sn=A1001=2");
        assertEquals("无效的设备编号", ShadowToast.getTextOfLatestToast());
        scanFromTab(main, "A1001");
        assertEquals("无效的设备编号", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, server.riderView(PHONE).getAsJsonArray("orders").size());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScans() throws Exception {
        riderWithBags(PHONE, 1, MAC);
        enableBluetoothAndLocation(31.23, 121.47);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, the tab asks for Bluetooth before scanning. Cancelling gives the
        // Bluetooth toast. A second request, answered OK after the adapter is switched on, goes on
        // to the capture screen.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_qiye));
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());

        tap(main.findViewById(R.id.id_tab_qiye));
        enable = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        captureStarted(main);
    }

    @Test
    public void locationServiceOffAsksForItAndStopsWithoutIt() throws Exception {
        riderWithBags(PHONE, 1, MAC);
        enableBluetoothAndLocation(31.23, 121.47);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning off both the GPS and network providers counts as location off. The tab then
        // opens location settings, and a cancelled return must toast and start nothing more.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_qiye));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("请打开定位", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void deniedPermissionsStopTheScan() throws Exception {
        riderWithBags(PHONE, 1, MAC);
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.id_tab_qiye));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(android.Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denied result is delivered by calling onRequestPermissionsResult directly.
        // Afterwards the screen must toast, start nothing further, and leave the lock closed.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("该功能需要相关权限，请同意授予", ShadowToast.getTextOfLatestToast());
        // Robolectric records requestPermissions as a started activity with this action, so it
        // must be the only start recorded.
        assertEquals("the permission request only", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(BagLock.find(MAC).isLocked());
    }
}
