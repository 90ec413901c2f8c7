package com.omni.support.ble.core;

/**
 * Stand-in for the lock SDK's one-shot answer callback (SDK not served).
 */
public interface SessionCallback<T> {
    void onSuccess(ISessionCall<T> call, IResp<T> response);

    void onFailure(ISessionCall<T> call, Throwable throwable);
}
