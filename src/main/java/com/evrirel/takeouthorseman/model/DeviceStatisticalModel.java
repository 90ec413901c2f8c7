/*
 * Four integer device counts read from one server answer.
 */
package com.evrirel.takeouthorseman.model;

public class DeviceStatisticalModel {
    public int sumNumber;
    public int leisureNumber;
    public int employNumber;
    public int activate;
}
