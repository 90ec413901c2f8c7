/*
 * A maximum count and a price, as one server answer carries them.
 */
package com.evrirel.takeouthorseman.model;

public class HandselPriceModel {
    public int maxNum;
    public double price;
}
