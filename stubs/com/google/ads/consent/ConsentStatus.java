// Plain stand-in for the ad consent library's ConsentStatus (com.google.android.ads.consent is not
// served): only the value MainConfigActivity resets to.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
