/*
 * Holds one shared location fix in a singleton. startLocation first takes the last known fix from
 * GPS, then from network. Failing that, it picks a provider and waits on the main looper for a
 * single fix, then removes the listener. found stores the fix; failed stores nothing. Both post a
 * LocationResultEvent with true or false only when post is set, and a SecurityException from a
 * missing permission also ends in failed.
 */
package com.evrirel.takeouthorseman.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.evrirel.takeouthorseman.event.LocationResultEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the last location fix. startLocation takes a known fix at once or waits for the next one;
 * with post set, a LocationResultEvent tells the caller how it went.
 */
public class LocationUtil {
    private static final LocationUtil instance = new LocationUtil();
    /**
     * Null until the first fix; getLocationInfo returns whatever was stored last, however old.
     */
    private Location location;

    public static LocationUtil getInstance() {
        return instance;
    }

    public Location getLocationInfo() {
        return location;
    }

    public void startLocation(Context context, final boolean post) {
        final LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    found(last, post);
                    return;
                }
            }
            // Example: with GPS off and network on, network is picked. With both off, network is
            // picked and then fails the check below.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (!manager.isProviderEnabled(provider)) {
                failed(post);
                return;
            }
            manager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location fix) {
                    // Removing the listener here makes the request one-shot. Without it, every
                    // later fix would overwrite location and post again.
                    manager.removeUpdates(this);
                    found(fix, post);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // getLastKnownLocation and requestLocationUpdates throw SecurityException when
            // location permission is missing.
            failed(post);
        }
    }

    private void found(Location fix, boolean post) {
        location = fix;
        if (post) {
            EventBus.getDefault().post(new LocationResultEvent(true));
        }
    }

    private void failed(boolean post) {
        if (post) {
            EventBus.getDefault().post(new LocationResultEvent(false));
        }
    }
}
