/*
 * Process-wide Application that records itself for static access through getInstance and, at
 * start, sets up BleUtil with the application context.
 */
package com.evrirel.takeouthorseman.app;

import android.app.Application;

import com.evrirel.takeouthorseman.utils.BleUtil;

public class RiderApplication extends Application {
    private static RiderApplication instance;

    public static RiderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BleUtil.getInstance().init(this);
    }
}
