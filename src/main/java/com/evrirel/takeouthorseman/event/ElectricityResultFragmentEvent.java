/*
 * Has the same shape as ElectricityResultEvent; BaseDeviceFragment.onMessage receives it and uses
 * battery and mac to activate a device.
 */
package com.evrirel.takeouthorseman.event;

public class ElectricityResultFragmentEvent {
    public boolean isSuccess;
    public String battery;
    public String mac;

    public ElectricityResultFragmentEvent(boolean isSuccess, String battery, String mac){
        this.isSuccess = isSuccess;
        this.battery = battery;
        this.mac = mac;
    }
}
