package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK: a banner's size. */
public class AdSize {
    /**
     * Carries no width or height, unlike the SDK's 320 by 50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
