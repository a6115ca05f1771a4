package com.google.android.gms.ads;

/** Stand-in for the ad service: told when an ad was closed. */
public abstract class AdListener {
    public void onAdClosed() {}
}
