/*
 * Holds a success flag, a battery value as text and a device MAC, all three set by the
 * constructor.
 */
package com.evrirel.takeouthorseman.event;

public class ElectricityResultEvent {
    public boolean isSuccess;
    public String battery;
    public String mac;

    public ElectricityResultEvent(boolean isSuccess, String battery, String mac){
        this.isSuccess = isSuccess;
        this.battery = battery;
        this.mac = mac;
    }
}
