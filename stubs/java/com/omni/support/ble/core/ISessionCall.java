package com.omni.support.ble.core;

/**
 * Stand-in for the lock SDK's call (SDK not served): one command sent on a session.
 */
public interface ISessionCall<T> {
    ISessionCall<T> timeout(long millis);

    void enqueue(SessionCallback<T> callback);

    void execute();

    void subscribe(NotifyCallback<T> callback);
}
