package com.omni.support.ble.protocol.bike.model;

/**
 * Stand-in for the lock SDK's lock state answer (SDK not served).
 */
public class BLInfoResult {
    private final boolean unlock;

    public BLInfoResult(boolean unlock) {
        this.unlock = unlock;
    }

    public boolean isUnlock() {
        return unlock;
    }

    @Override
    public String toString() {
        return "BLInfoResult{unlock=" + unlock + "}";
    }
}
