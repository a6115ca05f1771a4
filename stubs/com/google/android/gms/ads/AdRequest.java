package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for the ad service: a request; the stand-in needs nothing from it. */
public class AdRequest {

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {return this;}
        public Builder tagForChildDirectedTreatment(boolean tag) {return this;}
        public AdRequest build() {return new AdRequest();}
    }
}
