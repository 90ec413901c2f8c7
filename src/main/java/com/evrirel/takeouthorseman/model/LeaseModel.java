/*
 * One lease record. deviceNmuber matches the JSON key and the form field that addOrder sends, so
 * keep that spelling.
 */
package com.evrirel.takeouthorseman.model;

public class LeaseModel {
    public String id;
    public double cashPledge;
    public int deviceNmuber;
    public String orderStatus;
    public String pay;
    public String createTime;
}
