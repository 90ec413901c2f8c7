/*
 * Simulates a BLE link to the BagLock devices. Connect, notify and write succeed only for a MAC
 * that BagLock knows and that is connected, and each write is answered through the notify callback
 * registered for that MAC.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.device.BagLock;

/**
 * Stand-in for FastBle's BleManager (library not served here). Bluetooth on or off is Android's
 * adapter state; the devices are the simulated bag locks of stubs.device.BagLock. A command
 * written to a lock is answered through the notify callback registered for it, in the lock's
 * short reply forms: 50 [battery] for a search, 40 00/01 + battery for unlock, 41 00/01 + battery
 * for lock; 48 ends the exchange and gets no reply. Callbacks come on the main thread.
 */
public class BleManager {
    private static final BleManager instance = new BleManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleNotifyCallback> notified = new ConcurrentHashMap<>();
    private final Map<String, BleGattCallback> connected = new ConcurrentHashMap<>();
    private Application app;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        this.app = app;
    }

    public boolean isBlueEnable() {
        BluetoothManager manager = app == null ? null : (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? BluetoothAdapter.getDefaultAdapter() : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        main.post(() -> {
            if (!isBlueEnable() || BagLock.find(mac) == null) {
                callback.onConnectFail(new BleDevice(mac), new BleException("no device found"));
                return;
            }
            connected.put(mac, callback);
            // onConnectSuccess gets a null BluetoothGatt in this stub, unlike FastBle, which
            // passes the connected gatt.
            callback.onConnectSuccess(new BleDevice(mac), null, 0);
        });
    }

    public void notify(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        main.post(() -> {
            if (!connected.containsKey(device.getMac())) {
                callback.onNotifyFailure(new BleException("not connected"));
                return;
            }
            notified.put(device.getMac(), callback);
            callback.onNotifySuccess();
        });
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        BagLock lock = BagLock.find(device.getMac());
        if (lock == null || !connected.containsKey(device.getMac())) {
            main.post(() -> callback.onWriteFailure(new BleException("not connected")));
            return;
        }
        // current and total are fixed at 1 here, unlike FastBle, which reports each packet of a
        // split write.
        callback.onWriteSuccess(1, 1, data);
        byte[] reply = answer(lock, data);
        BleNotifyCallback listener = notified.get(device.getMac());
        if (reply != null && listener != null) {
            main.post(() -> listener.onCharacteristicChanged(reply));
        }
    }

    private static byte[] answer(BagLock lock, byte[] command) {
        if (command.length == 0) {
            return null;
        }
        byte battery = (byte) lock.getBattery();
        switch (command[0]) {
            case 0x50:
                lock.light();
                return new byte[]{0x50, battery};
            case 0x40:
                return new byte[]{0x40, (byte) (lock.unlock() ? 0 : 1), battery};
            case 0x41:
                if (lock.getBattery() < BagLock.LOW_BATTERY) {
                    return new byte[]{0x41, 1, battery};
                }
                lock.close();
                return new byte[]{0x41, 0, battery};
            default:
                return null;
        }
    }

    public void disconnect(BleDevice device) {
        drop(device.getMac());
    }

    public void disconnectAllDevice() {
        for (String mac : connected.keySet()) {
            drop(mac);
        }
    }

    private void drop(String mac) {
        notified.remove(mac);
        BleGattCallback callback = connected.remove(mac);
        if (callback != null) {
            callback.onDisConnected(true, new BleDevice(mac), null, 0);
        }
    }
}
