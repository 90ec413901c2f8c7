/*
 * An empty event whose type alone is the signal; it carries no data.
 */
package com.evrirel.takeouthorseman.event;

public class ConnectFailEvent {
    public ConnectFailEvent(){

    }
}
