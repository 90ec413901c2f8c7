/*
 * Holds the result of an open command: a success flag, a message, battery text and a device MAC.
 * The constructor takes battery before msg.
 */
package com.evrirel.takeouthorseman.event;

public class OpenResultEvent {
    public boolean isSuccess;
    public String msg;
    public String battery;
    public String mac;

    public OpenResultEvent(boolean isSuccess, String battery, String msg, String mac){
        this.isSuccess = isSuccess;
        this.msg = msg;
        this.battery = battery;
        this.mac = mac;
    }
}
