/*
 * One bag device from a server answer, with every field kept as text.
 */
package com.evrirel.takeouthorseman.model;

public class DeviceModel {
    public String facilityId;
    public String bluetooth;
    public String serial;
    public String status;
    public String electricity;
    public String useNumber;
}
