package com.clj.fastble.exception;

/**
 * Stand-in for FastBle's BleException (library not served): why an operation failed.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
