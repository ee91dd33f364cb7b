// Stand-in for play-services-location's LocationSettingsResponse (Google Play services is on no
// machine here): the result of a successful settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
