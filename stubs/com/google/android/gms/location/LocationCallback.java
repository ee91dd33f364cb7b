// Stand-in for play-services-location's LocationCallback (Google Play services is on no machine
// here): receives the fixes FusedLocationProviderClient gets from the platform LocationManager.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
