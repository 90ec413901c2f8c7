package com.omni.support.ble.protocol.bike.model;

/**
 * Stand-in for the lock SDK's battery answer (SDK not served): battery level in percent.
 */
public class BLPowerResult {
    private final int power;

    public BLPowerResult(int power) {
        this.power = power;
    }

    public int getPower() {
        return power;
    }
}
