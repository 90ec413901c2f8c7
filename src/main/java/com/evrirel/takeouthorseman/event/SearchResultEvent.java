/*
 * Holds a success flag and a message text for the result of a search.
 */
package com.evrirel.takeouthorseman.event;

public class SearchResultEvent {
    public boolean isSuccess;
    public String msg;

    public SearchResultEvent(boolean isSuccess, String msg){
        this.isSuccess = isSuccess;
        this.msg = msg;
    }
}
