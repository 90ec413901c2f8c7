/*
 * Drives BleUtil.connectByMac against simulated bag locks and records the events it posts. The
 * test registers itself on the default EventBus after Bluetooth and location are switched on. send
 * clears the list, issues one command to one MAC and waits for the first event. Each test checks
 * the event's fields and the simulated lock's state afterwards, and checks that an address with no
 * lock ends in a connection failure.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrirel.takeouthorseman.event.CloseResultEvent;
import com.evrirel.takeouthorseman.event.ConnectFailEvent;
import com.evrirel.takeouthorseman.event.OpenResultEvent;
import com.evrirel.takeouthorseman.event.SearchResultEvent;
import com.evrirel.takeouthorseman.utils.BleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.device.BagLock;

/** BleUtil's raw command path turns the lock's replies into events. */
public class BleRawTest extends AppTest {
    /**
     * The subscriber methods use EventBus's default posting mode, so events land here on whichever
     * thread BleUtil posts from.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(OpenResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(CloseResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(SearchResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(ConnectFailEvent event) {
        events.add(event);
    }

    @Before
    public void listen() {
        // Bluetooth and a location fix are set up for every test here; the coordinates play no
        // part in the checks.
        enableBluetoothAndLocation(0, 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // The default EventBus outlives the test, so a subscriber left registered would also
        // collect the next test's events.
        EventBus.getDefault().unregister(this);
    }

    private Object send(String mac, String command) {
        events.clear();
        BleUtil.getInstance().connectByMac(mac, command);
        // Only the first event counts; later ones stay in the list until the next send clears it.
        waitFor("the lock's reply", () -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void commandsComeBackAsEvents() {
        OpenResultEvent open = (OpenResultEvent) send("C4:7F:0E:00:10:02", "40");
        assertTrue(open.isSuccess);
        assertEquals("65", open.battery);
        // The result is checked against the lock itself as well as the event.
        assertFalse(BagLock.find("C4:7F:0E:00:10:02").isLocked());

        CloseResultEvent close = (CloseResultEvent) send("C4:7F:0E:00:10:02", "41");
        assertTrue(close.isSuccess);
        assertEquals("关锁成功", close.msg);
        assertTrue(BagLock.find("C4:7F:0E:00:10:02").isLocked());

        SearchResultEvent found = (SearchResultEvent) send("C4:7F:0E:00:10:02", "50");
        assertEquals("搜索成功", found.msg);
        assertEquals(1, BagLock.find("C4:7F:0E:00:10:02").getLightCount());
    }

    @Test
    public void lowBatteryAndUnknownLockFail() {
        OpenResultEvent open = (OpenResultEvent) send("C4:7F:0E:00:10:04", "40");
        assertFalse(open.isSuccess);
        assertEquals("开锁失败（电量低）", open.msg);
        assertTrue(BagLock.find("C4:7F:0E:00:10:04").isLocked());

        // No simulated lock answers at this address, so waitFor ends on a ConnectFailEvent instead
        // of timing out.
        assertTrue(send("00:00:00:00:00:00", "40") instanceof ConnectFailEvent);
    }
}
