package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service: loading makes an ad ready at once, showing logs it, uses it up and
 * tells the listener that it was closed. No network.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {this.adUnitId = adUnitId;}
    public void setAdListener(AdListener listener) {this.listener = listener;}
    public void loadAd(AdRequest request) {loaded = true;}
    public boolean isLoaded() {return loaded;}

    public void show() {
        if (!loaded) return;
        Log.i("InterstitialAd", "interstitial shown: " + adUnitId);
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
