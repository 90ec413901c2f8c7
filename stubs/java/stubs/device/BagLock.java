package stubs.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simulated Bluetooth lock of a delivery bag, one per MAC address, behind both BLE stand-ins
 * (com.clj.fastble and com.omni.support.ble). It has a battery level and is locked or open; it
 * unlocks on command when its battery allows, lights up when searched for, and is closed by hand
 * (close()), as a rider shuts the bag, which it reports to whoever listens.
 */
public final class BagLock {
    /** Below this battery level the motor cannot turn: unlock and lock fail with "low battery". */
    public static final int LOW_BATTERY = 10;
    private static final Map<String, BagLock> locks = new ConcurrentHashMap<>();

    public final String mac;
    private int battery;
    private boolean locked = true;
    private int lightCount;
    private final List<Runnable> closeListeners = new ArrayList<>();

    private BagLock(String mac, int battery) {
        this.mac = mac;
        this.battery = battery;
    }

    /** Puts a lock in range (replacing one with the same MAC); it starts locked. */
    public static BagLock add(String mac, int battery) {
        BagLock lock = new BagLock(mac, battery);
        locks.put(mac.toUpperCase(), lock);
        return lock;
    }

    /** The lock in range with that MAC, or null: no device found. */
    public static BagLock find(String mac) {
        return mac == null ? null : locks.get(mac.toUpperCase());
    }

    public static void clear() {
        locks.clear();
    }

    public synchronized int getBattery() {
        return battery;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized int getLightCount() {
        return lightCount;
    }

    /** Flashes the bag's light so the rider can find it. */
    public synchronized void light() {
        lightCount++;
    }

    /** Opens the lock; false (and still locked) when the battery is too low. */
    public synchronized boolean unlock() {
        if (battery < LOW_BATTERY) {
            return false;
        }
        locked = false;
        return true;
    }

    /** The rider shuts the bag: the lock closes and tells its listeners. */
    public void close() {
        List<Runnable> listeners;
        synchronized (this) {
            if (locked) {
                return;
            }
            locked = true;
            listeners = new ArrayList<>(closeListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public synchronized void addCloseListener(Runnable listener) {
        closeListeners.add(listener);
    }

    public synchronized void removeCloseListener(Runnable listener) {
        closeListeners.remove(listener);
    }
}
