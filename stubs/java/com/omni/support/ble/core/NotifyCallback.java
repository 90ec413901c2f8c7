package com.omni.support.ble.core;

/**
 * Stand-in for the lock SDK's subscription callback (SDK not served): called each time the lock
 * reports.
 */
public interface NotifyCallback<T> {
    void onSuccess(ISessionCall<T> call, IResp<T> response);
}
