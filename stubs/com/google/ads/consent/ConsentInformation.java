// Plain stand-in for the ad consent library's ConsentInformation (com.google.android.ads.consent
// is not served, and its consent server is an ad service that is not rebuilt). No consent update
// is ever asked for, so the user's location stays unknown and isRequestLocationInEeaOrUnknown() is true.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    /** Whether the request location is in the EEA or unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
