/*
 * Holds a progress pair, current out of total; neither value is range-checked.
 */
package com.evrirel.takeouthorseman.event;

public class ProgressChangeEvent {
    public int total;
    public int current;

    public ProgressChangeEvent(int total, int current){
        this.total = total;
        this.current = current;
    }
}
