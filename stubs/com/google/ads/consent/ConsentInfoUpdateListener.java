package com.google.ads.consent;

/** Stand-in for the Google consent SDK: told how a consent update ended. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
