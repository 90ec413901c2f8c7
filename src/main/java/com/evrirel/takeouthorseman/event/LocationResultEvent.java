package com.evrirel.takeouthorseman.event;

/**
 * Posted by LocationUtil when a requested location fix arrives or cannot be had.
 */
public class LocationResultEvent {
    private final boolean success;

    public LocationResultEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
