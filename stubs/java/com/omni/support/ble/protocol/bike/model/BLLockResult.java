package com.omni.support.ble.protocol.bike.model;

/**
 * Stand-in for the lock SDK's lock-closed report (SDK not served).
 */
public class BLLockResult {
    private final long time;

    public BLLockResult(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
