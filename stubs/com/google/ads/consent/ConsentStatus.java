package com.google.ads.consent;

/** Stand-in for the Google consent SDK: the user's consent to personalized ads. */
public enum ConsentStatus {
    /**
     * Only UNKNOWN exists here; the SDK also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
