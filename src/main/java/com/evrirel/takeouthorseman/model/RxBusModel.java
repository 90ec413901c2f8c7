/*
 * Message posted on RxBus; its text, such as "100", tells subscribers what changed.
 */
package com.evrirel.takeouthorseman.model;

public class RxBusModel {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
