// Stand-in for play-services-location's LocationServices (served, but it only talks to Google Play
// services, which no machine here has): hands out the two clients GpsActivity uses, both working
// over the platform's android.location.LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
