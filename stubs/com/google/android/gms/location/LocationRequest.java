// Stand-in for play-services-location's LocationRequest (Google Play services is on no machine
// here): the wanted rate and accuracy, turned into platform LocationManager providers.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = -1;
    private int priority = 102; // balanced power and accuracy: no GPS

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long minTime() {
        return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval;
    }

    /** The enabled providers this request may use: GPS only at high accuracy, never the passive one. */
    List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>();
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && priority != PRIORITY_HIGH_ACCURACY)) {
                continue;
            }
            providers.add(provider);
        }
        return providers;
    }
}
