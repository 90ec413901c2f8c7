/*
 * One order as the detail request returns it, with every field kept as text.
 */
package com.evrirel.takeouthorseman.model;

public class OrderModel {
    public String id;
    public String status;
    public String sealTime;
    public String takeMealTime;
    public String unlockTime;
    public String unlockPeople;
    public String nickname;
}
