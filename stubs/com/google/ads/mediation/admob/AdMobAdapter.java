package com.google.ads.mediation.admob;

/** Stand-in for the Google Mobile Ads SDK: the AdMob network, the key of its request extras. */
public class AdMobAdapter {
}
