package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Google consent SDK, which no registry here serves. There is no consent server:
 * an update answers at once with UNKNOWN, and the request location stays unknown.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /**
     * The publisher ids are ignored, unlike the SDK, which sends them with its consent request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
