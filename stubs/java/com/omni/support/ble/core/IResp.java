package com.omni.support.ble.core;

/**
 * Stand-in for the lock SDK's response (SDK not served): the decoded result of one command.
 */
public interface IResp<T> {
    T getResult();
}
