/*
 * Three integer figures from one server answer: orderToday, ordersTotal and month.
 */
package com.evrirel.takeouthorseman.model;

public class HomeStatisticalModel {
    public int orderToday;
    public int ordersTotal;
    public int month;
}
