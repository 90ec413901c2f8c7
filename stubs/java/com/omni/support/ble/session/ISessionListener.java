package com.omni.support.ble.session;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the lock SDK's session listener (SDK not served).
 */
public interface ISessionListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onDeviceNoSupport();

    void onDeviceNoFound();

    void onError(BluetoothDevice device, String message, int code);

    void onReady();
}
