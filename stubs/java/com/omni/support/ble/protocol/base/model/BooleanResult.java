package com.omni.support.ble.protocol.base.model;

/**
 * Stand-in for the lock SDK's yes/no answer (SDK not served).
 */
public class BooleanResult {
    private final boolean success;

    public BooleanResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "BooleanResult{success=" + success + "}";
    }
}
