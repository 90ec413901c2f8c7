/*
 * Server answer that holds only a status string.
 */
package com.evrirel.takeouthorseman.model;

public class TuiFeiModel {
    public String status;
}
